/*
 * Holds the credentials for requests and turns them into the JSON object the server checks. That
 * object holds the user email plus a password or an access token, stamped with the current time
 * and a fresh random nonce on each call. The two factories cover the two login modes: email and
 * password, or email and the access token taken from a User.
 */
package com.velvatia.protocol;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvatia.mobiapp.model.User;
import com.velvatia.util.DateFormatter;

import java.security.SecureRandom;
import java.util.Random;

/**
 * <p>Information for API server authentication.
 * </p>
 */
public class SCSAuthentication {
    private DateFormatter dateFormat;
    private String email;
    private String password;
    private String accessToken;
    private Random random;

    private SCSAuthentication(String email, String password, String accessToken) {
        dateFormat = new DateFormatter();
        this.email = email;
        this.password = password;
        this.accessToken = accessToken;
        random = new SecureRandom();
    }

	public static SCSAuthentication from(User user) {
		return new SCSAuthentication(user.getEmail(), null, user.getAccessToken());
    }

    public static SCSAuthentication from(String email, String password) {
        return new SCSAuthentication(email, password, null);
    }

    /**
     * Builds a 40-character lowercase hex nonce from 20 random bytes. Each nextInt() is masked to
     * its low byte, 0 to 255, and values below 16 get a leading zero, so 10 becomes "0a" rather
     * than "a".
     */
    private String makeNonce() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            String str = Integer.toHexString(random.nextInt() & 0x000000FF);
            if (str.length() < 2)
                result.append('0');
            result.append(str);
        }
        return result.toString();
    }

    /**
     * Encodes the authentication, and gather the data in a JSON object
     * @return a JSON Object with all the informations.
     * @throws SCSException if the email or credentials are missing, or a parsing exception occurs.
     */
    JsonObject toJson() throws SCSException {
        if (email == null) throw new SCSException("The user email has not been specified.");
        // These are null checks only: an empty password passes here but is left out of the JSON
        // below, and so is an empty token.
        if (password == null && accessToken == null) throw new SCSException("The user password OR "
                + "accessToken must be specified.");

        JsonObject json = new JsonObject();
        try {
            json.addProperty("time", dateFormat.format(System.currentTimeMillis()));
            json.addProperty("nonce", makeNonce());
            json.addProperty("user", email);
            if (!TextUtils.isEmpty(password)) json.addProperty("password", password);
            if (!TextUtils.isEmpty(accessToken)) json.addProperty("accessToken", accessToken);

        } catch (JsonParseException e) {
            throw new SCSException(SCSException.INTERNAL_ERROR, "Failed to encode JSON",
                    e.toString());
        }

        return json;
    }
}
