/*
 * Declares the Retrofit calls to the REST API, which a Retrofit instance turns into a working
 * implementation. Every POST call sends a multipart form with a "request" part and a
 * "verification" part, both passed in as ready-made RequestBody values, to a path resolved against
 * the base URL. Gson reads each reply into an SCSResponse that wraps the payload type. The single
 * GET call fetches raw bytes from a given address instead. Each method only builds a Call, and
 * nothing is sent until that Call is executed or enqueued.
 */
package com.velvatia.protocol;

import com.velvatia.mobiapp.model.Countries;
import com.velvatia.mobiapp.model.ModelRelease;
import com.velvatia.mobiapp.model.Parameters;
import com.velvatia.mobiapp.model.PhotoResponse;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.chunkedtransfer.ChunkedStart;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * Defines client calls for interacting with the REST API.
 */
public interface SCSAPI {

    /**
     * With Object as the payload type, Gson turns the data into generic maps, lists or primitives
     * rather than a model class.
     */
    @Multipart
    @POST("checkEmail")
    Call<SCSResponse<Object>> checkEmail(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("login")
    Call<SCSResponse<User>> login(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("loginWithFacebook")
    Call<SCSResponse<User>> loginWithFacebook(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("register")
    Call<SCSResponse<User>> register(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("forgottenPasswordEmail")
    Call<SCSResponse<String>> forgotPassword(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("newModelRelease")
    Call<SCSResponse<ModelRelease>> newModelRelease(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("uploadManualModelRelease")
    Call<SCSResponse<String>> uploadManualModelRelease(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("chunkedStart")
    Call<SCSResponse<ChunkedStart>> startChunked(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("upload")
    Call<SCSResponse<PhotoResponse>> finishUpload(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("accountStatus")
    Call<SCSResponse<User>> accountStatus(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("countries")
    Call<SCSResponse<Countries>> fetchCountries(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("parameters")
    Call<SCSResponse<Parameters>> fetchParameters(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    /**
     * The raw SCSResponse type binds the payload to no model, so only the wrapper's own fields are
     * typed.
     */
    @Multipart
    @POST("registerDevice")
    Call<SCSResponse> registerDevice(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @Multipart
    @POST("sendVerificationMail")
    Call<SCSResponse> sendVerificationMail(
            @Part("request") RequestBody body,
            @Part("verification") RequestBody verification);

    @GET
    Call<ResponseBody> fetchImage(@Url String url);
}
