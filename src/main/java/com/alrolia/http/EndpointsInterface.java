/*
 * Declares the Retrofit calls the app makes to its backend. They cover signing in with an ID
 * token, listing and adding files, registering a device, sending share pushes and fetching an
 * account's public key, plus generic GET and POST calls against any URL.
 */
package com.alrolia.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrolia.model.IdToken;
import com.alrolia.model.RegisterDevice;
import com.alrolia.model.ShareFile;

import java.io.InputStream;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface EndpointsInterface {

    @POST("api/account/firebasesignin")
    Call<ResponseBody> registerToken(@Body IdToken user);

    @POST("api/files/google-list")
    Call<List<JsonObject>> getListOfFiles(@Body IdToken user);

    @POST("api/push/google-register")
    Call<ResponseBody> registerDevice(@Body RegisterDevice registerDevice);

    /**
     * Retrofit URL-encodes accountName into the path segment by default.
     */
    @GET("api/account/publicKey/{accountName}/android")
    Call<JsonElement> getPublicKey(@Path("accountName") String accountName);

    @POST
    Call<InputStream> post(@Url String url, @Body String body);

    @GET
    Call<ResponseBody> get(@Url String url);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    @GET
    Call<ResponseBody> getDownloadLink(@Url String url);

    @POST("api/push/google-send")
    Call<ResponseBody> shareFile(@Body ShareFile shareFile);

    @POST("api/files/google-add")
    Call<JsonObject> addFile(@Body JsonObject file);
}
