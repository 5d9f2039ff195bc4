/*
 * Builds a fresh Retrofit client for the given base URL on every request and sends
 * initRequestWithPath with enqueue, so requestServiceCode returns at once. On Android, Retrofit
 * runs the callback on the main thread, which is where the Toasts are shown. A successful body is
 * read as text, saved to the session and then shown. A non-2xx status, a failed body read or a
 * transport error each end in showFailure with a reason.
 */
package com.evlerix.buzz.service;

import android.content.Context;
import android.widget.Toast;

import com.evlerix.buzz.R;
import com.evlerix.buzz.common.DialerSession;
import com.evlerix.buzz.data.networks.APIService;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Asks the server for the user's service code without blocking the caller, keeps the answer in
 * the session and shows it.
 */
public final class ServiceCodeRequester {
    private final Context context;
    private final DialerSession session;

    public ServiceCodeRequester(Context context, DialerSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestServiceCode(String baseUrl, String path) {
        // No converter factory is added, so only raw bodies such as ResponseBody can come back.
        // build throws if baseUrl does not end in "/".
        APIService api = new Retrofit.Builder().baseUrl(baseUrl).build().create(APIService.class);
        api.initRequestWithPath(path).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only 2xx counts as success. A 500, for example, shows the failure text with
                // "HTTP 500" as its reason.
                if (!response.isSuccessful()) {
                    showFailure("HTTP " + response.code());
                    return;
                }
                try {
                    // string reads the whole body and closes it. It can throw IOException when the
                    // read breaks partway.
                    String serviceCode = response.body().string();
                    // The code is saved before it is shown, so the stored value is exactly the
                    // toasted text.
                    session.saveServiceCode(serviceCode);
                    Toast.makeText(context, serviceCode, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    showFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Runs when no HTTP response arrived, such as on a refused connection. The
                // exception's message becomes the reason.
                showFailure(t.getMessage());
            }
        });
    }

    private void showFailure(String reason) {
        // The reason is passed as the format argument of the service_code_failed string.
        Toast.makeText(context, context.getString(R.string.service_code_failed, reason), Toast.LENGTH_LONG).show();
    }
}
