/*
 * Declares the two POST endpoints used with the Retrofit instance from RetrofitUtil. Both post to
 * ms1/ followed by the given API name, and the response comes back parsed as a JSONObject.
 */
package com.pelvavio.rainbow.topg.com.retrofit;

import retrofit2.http.PartMap;

import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface RetrofitService {

    @FormUrlEncoded
    @POST("ms1/{url}")
    Call<JSONObject> post(@Path("url") String apiName, @FieldMap Map<String, Object> paramMap);

    /**
     * Multipart variant: sends one file part plus each map entry as an additional part.
     */
    @Multipart
    @POST("ms1/{url}")
    Call<JSONObject> postWithImg(@Path("url") String apiName, @Part MultipartBody.Part file, @PartMap Map<String, Object> paramMap);
}
