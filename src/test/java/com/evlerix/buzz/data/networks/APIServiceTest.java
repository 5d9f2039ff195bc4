/*
 * Checks each APIService method against a local MockWebServer that answers five queued bodies in
 * order, one per request, so the fifth request reads "ok4". Each takeRequest hands back the next
 * recorded request. This lets the test compare the method, path, query, header and form body with
 * what the interface declares.
 */
package com.evlerix.buzz.data.networks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class APIServiceTest {

    @Test
    public void eachRequestReachesTheServerAsDeclared() throws Exception {
        MockWebServer server = new MockWebServer();
        // Five requests follow, and each uses up the next queued response.
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setBody("ok" + i));
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The base path ends in "/", so relative method paths resolve under /app/.
        APIService api = new Retrofit.Builder().baseUrl(server.url("/app/")).build().create(APIService.class);

        // The path argument is appended as given, query included, after /app/.
        assertEquals("ok0", api.initRequestWithPath("sub/code?x=1").execute().body().string());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /app/sub/code?x=1 HTTP/1.1", request.getRequestLine());
        // Every request from the interface carries this fixed User-Agent.
        assertEquals("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:50.0) Gecko/20100101 Firefox/50.0", request.getHeader("User-Agent"));

        api.serviceCodeApi("999", "wifi").execute();
        // A path starting with "/" replaces /app/, and the two arguments become query parameters
        // in declaration order.
        assertEquals("GET /OdioAPI/service_single.php?serviceCode=999&connectionType=wifi HTTP/1.1", server.takeRequest().getRequestLine());

        api.serviceCodeApiPost("999", "wifi").execute();
        request = server.takeRequest();
        assertEquals("POST /production/service_code_single HTTP/1.1", request.getRequestLine());
        // Form encoding sends the same fields in the body instead of the query.
        assertEquals("serviceCode=999&connectionType=wifi", request.getBody().readUtf8());

        api.rechargeCard("add", "card", "1234", "ann", "pw", "n1").execute();
        // Parameters are checked by name, so their order in the query does not matter.
        HttpUrl recharge = server.takeRequest().getRequestUrl();
        assertEquals("/vocaltalk/api/addFundAPI.jsp", recharge.encodedPath());
        String[] values = {"type", "add", "paymentType", "card", "cardNo", "1234", "user", "ann", "password", "pw", "nonce", "n1"};
        // values holds name and value pairs, which is why i steps by 2.
        for (int i = 0; i < values.length; i += 2) {
            assertEquals(values[i + 1], recharge.queryParameter(values[i]));
        }

        // A full URL given as the argument replaces the base URL entirely.
        assertEquals("ok4", api.callOverHeadApi(server.url("/overhead.json").toString()).execute().body().string());
        assertEquals("GET /overhead.json HTTP/1.1", server.takeRequest().getRequestLine());
        server.shutdown();
    }
}
