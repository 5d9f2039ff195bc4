/*
 * Declares Retrofit calls that all return the raw ResponseBody, leaving parsing to the caller. The
 * @Url methods take a full or relative address that replaces the relative path.
 */
package com.evlerix.buzz.data.networks;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface APIService {
    /**
     * Sends a fixed desktop-browser User-Agent on this request only.
     */
    @GET
    @Headers({"User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:50.0) Gecko/20100101 Firefox/50.0"})
    Call<ResponseBody> initRequestWithPath(@Url String path);

    @GET("/OdioAPI/service_single.php")
    Call<ResponseBody> serviceCodeApi(@Query("serviceCode") String serviceCode, @Query("connectionType") String connection);

    /**
     * Takes the same two values as serviceCodeApi, but sends them as a form-encoded POST body
     * instead of query parameters.
     */
    @FormUrlEncoded
    @POST("/production/service_code_single")
    Call<ResponseBody> serviceCodeApiPost(@Field("serviceCode") String serviceCode, @Field("connectionType") String connection);

    @GET("/vocaltalk/api/addFundAPI.jsp?")
    Call<ResponseBody> rechargeCard(@Query("type") String Tag,
                          @Query("paymentType") String PaymentType,
                          @Query("cardNo") String CardNumber,
                          @Query("user") String User,
                          @Query("password") String Password,
                          @Query("nonce") String Nonce);

    /**
     * Sends nothing beyond the given URL: no extra headers or parameters.
     */
    @GET
    Call<ResponseBody> callOverHeadApi(@Url String url);
}
