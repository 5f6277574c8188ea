/*
 * Computes the verification part for an envelope: a SHA-1 hex hash over a secret header, the part
 * name, its length and its content, sent as {"parts":["request"],"hash":"<40 hex chars>"}.
 */
package com.velvatia.protocol;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvatia.util.Digest;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/*package*/ class SCSVerification {

    private static final String TAG = "SCSVerification";

    /**
     * Shared by all calls, so each computation resets it before hashing.
     */
    private static final Digest messageDigest = new Digest("SHA-1");

    /*package*/ static RequestBody getVerificationPart(JsonObject request) {
        SCSPart requestPart = new SCSPart("request", null, SCSPart.CONTENT_TYPE);
        requestPart.addContent(request.toString());
        return getVerificationPart(requestPart);
    }

    /**
     * Hashed text is "secret: " + secret + "\n", then "part: request, length: N\n", then the
     * content; for a file part only the file length is hashed, not its bytes.
     */
    private static RequestBody getVerificationPart(SCSPart part) {
        messageDigest.reset();
        messageDigest.update("secret: ");
        messageDigest.update("YOUR_API_SECRET");
        messageDigest.update("\n");
        JsonObject body = new JsonObject();
        JsonArray partsArray = new JsonArray();
        StringBuilder verSB = new StringBuilder();

        try {
            part.prepare();
            partsArray.add(part.getName());

            verSB.append(part.getHeaders());
            messageDigest.update("part: ");
            messageDigest.update(part.getName());
            messageDigest.update(", length: ");

            if (part.hasContent()) {
                messageDigest.update(String.valueOf(part.getContentArrayLength()));
                messageDigest.update("\n");
                messageDigest.update(part.getContentArray());
                verSB.append(part.getContentArray());
            } else if (part.hasFile()) {
                messageDigest.update(String.valueOf(part.getContentFile().length()));
                messageDigest.update("\n");
            }
            verSB.append('\r').append('\n');

            body.add("parts", partsArray);
            body.addProperty("hash", messageDigest.digestHexString());

        } catch (IOException ioe) {
            // The log is the only signal: the returned JSON holds only what was added before the
            // failure, as little as {}.
            Log.e(TAG, "Can not prepare verification: " + ioe.getLocalizedMessage(), ioe);
        } catch (JsonParseException jpe) {
            Log.e(TAG, "Could not parse request body: " + jpe.getLocalizedMessage(), jpe);
        }

        return RequestBody.create(body.toString(), MediaType.parse("application/json"));
    }

}
