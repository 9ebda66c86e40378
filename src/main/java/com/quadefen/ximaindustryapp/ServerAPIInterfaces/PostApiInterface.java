/*
 * Retrofit endpoint declarations for the app's server calls. Every method is a POST to the full
 * URL passed with each call through @Url, so no path is fixed here. The map body is serialized by
 * whatever converter the Retrofit instance uses, and results come back as a raw String, a raw
 * ResponseBody or a parsed JsonElement.
 */
package com.quadefen.ximaindustryapp.ServerAPIInterfaces;

import com.google.gson.JsonElement;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface PostApiInterface {
    @POST
   Call<String> GetLatestVersionRequest(@Body Map<String, String> body, @Url String url);
    @POST
    Call<ResponseBody> GetGroupDescRequest(@Body Map<String, String> body, @Url String url);

    @POST
    Call<JsonElement> GetParamDescByMNRequest(@Body Map<String, String> body, @Url String url);

    @POST
    Call<JsonElement> GetParamDefRequest(@Body Map<String, String> body, @Url String url);

    @POST
    Call<JsonElement> GetProfileInfoRequest(@Body Map<String, String> body, @Url String url);

    @POST
    Call<JsonElement> GetDriveInfoRequest(@Body Map<String, String> body, @Url String url);

    @POST
    Call<JsonElement> RegisterProfileRequest(@Body Map<String, String> body, @Url String url);

    /**
     * Unlike the other calls, this one takes an already-built String as its body instead of a map.
     */
    @POST
    Call<JsonElement> UpdateProfileRequest(@Body String body, @Url String url);
}
