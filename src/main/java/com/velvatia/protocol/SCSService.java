/*
 * Turns each API operation into a Retrofit call with two JSON parts: an envelope holding optional
 * authentication, the device description and per-call data, and a verification part hashed from
 * that same envelope. Each public method first sets the shared fields, then builds the envelope
 * and then the verification. The envelope sits in the request field between those two steps, so
 * they must run in that order and one service should build one call at a time.
 */
package com.velvatia.protocol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvatia.mobiapp.model.Countries;
import com.velvatia.mobiapp.model.ModelRelease;
import com.velvatia.mobiapp.model.Parameters;
import com.velvatia.mobiapp.model.PhotoResponse;
import com.velvatia.mobiapp.model.UploadMeta;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.chunkedtransfer.ChunkedStart;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Builds the JSON request envelope and verification part for each API call. It keeps per-call
 * state in fields: authentication, data and the last built request. Data starts empty again once
 * a request is built, so a later call on the same service does not resend it.
 */
public class SCSService {

    private static final String TAG = "SCSService";

    private final Context context;
    private final SCSDevice device;
    /**
     * Retrofit interface created from the shared network client; the public methods return its
     * calls without running them.
     */
    private final SCSAPI api;

    /**
     * Null until a method loads it from the stored user or from login credentials; it is never
     * cleared, so every later envelope from this service includes it.
     */
    private SCSAuthentication authentication;
    private JsonObject request;
    private JsonObject data;

    public SCSService(Context context) {
        this.context = context;
        this.authentication = null;
        this.device = new SCSDevice(context);
        this.data = new JsonObject();
        api = SCSNetworkClient.get(context).create(SCSAPI.class);
    }

    /**
     * Wraps the pending data in a new envelope, keeps that envelope in request for the
     * verification step and swaps in an empty data object.
     */
    private RequestBody getRequestPart() {
        request = createRequestBody(data);
        data = new JsonObject();
        return RequestBody.create(request.toString(), MediaType.parse("application/json"));
    }

    /**
     * Reads request as left by the latest getRequestPart; Java evaluates arguments left to right,
     * so in each api call below the request part is built first.
     */
    private RequestBody getVerificationPart() {
        return SCSVerification.getVerificationPart(request);
    }

    private void authenticateUser() {
        authentication = SCSAuthentication.from(User.get(context));
    }

    private JsonObject createRequestBody(JsonObject data) {
        JsonObject request = new JsonObject();
        try {
            if (authentication != null) request.add("authentication", authentication.toJson());
            request.add("device", device.toJson());
            request.add("data", data);
        } catch (SCSException e) {
            Log.e(TAG, "Exception creating request: " + e.getErrorMessage(), e);
        } catch (JsonParseException e) {
            Log.e(TAG, "Json parsing error creating request: ", e);
        }
        return request;
    }

    public Call<SCSResponse<Countries>> fetchCountries() {
        return api.fetchCountries(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<Parameters>> fetchParameters() {
        authenticateUser();
        return api.fetchParameters(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<String>> forgotPassword(String email) {
        data.addProperty("email", email);
        return api.forgotPassword(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse> sendVerificationMail() {
        authenticateUser();
        return api.sendVerificationMail(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse> registerDevice(String gcmRegistrationId) {
        authenticateUser();
        data.addProperty("gcmRegistrationId", gcmRegistrationId);
        return api.registerDevice(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<Object>> checkEmail(String email) {
        data.addProperty("email", email);
        return api.checkEmail(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<User>> login(String email, String password) {
        // Credentials go in two places: the authentication for this and later envelopes, and the
        // data block.
        authentication = SCSAuthentication.from(email, password);
        data.addProperty("email", email);
        data.addProperty("password", password);
        return api.login(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<User>> loginWithFacebook(String facebookId, String accessToken, String email) {
        // facebookId is parsed first, so an unparsable id leaves data empty, with no accessToken
        // or email, and the request is still sent.
        try {
            data.addProperty("facebookId", Long.parseLong(facebookId));
            data.addProperty("accessToken", accessToken);
            if (!TextUtils.isEmpty(email)) data.addProperty("email", email);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Can not parse facebookId to long: " + nfe.getMessage(), nfe);
        }
        return api.loginWithFacebook(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<User>> accountStatus() {
        authenticateUser();
        return api.accountStatus(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<User>> register(User user) {
        // Replaces data wholesale with the serialized user, dropping anything added before.
        data = new Gson().toJsonTree(user).getAsJsonObject();
        return api.register(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<PhotoResponse>> finishUpload(UploadMeta uploadMeta) {
        authenticateUser();
        data = new Gson().toJsonTree(uploadMeta).getAsJsonObject();
        return api.finishUpload(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<ChunkedStart>> startChunked(long length) {
        authenticateUser();
        data.addProperty("length", length);
        return api.startChunked(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<ModelRelease>> newModelRelease() {
        authenticateUser();
        return api.newModelRelease(getRequestPart(), getVerificationPart());
    }

    public Call<SCSResponse<String>> uploadManualModelRelease(ModelRelease modelRelease) {
        authenticateUser();
        data = new Gson().toJsonTree(modelRelease).getAsJsonObject();
        return api.uploadManualModelRelease(getRequestPart(), getVerificationPart());
    }

    /**
     * Plain fetch by URL, with no envelope or verification and no change to the shared fields.
     */
    public Call<ResponseBody> fetchImage(String url) {
        return api.fetchImage(url);
    }

}
