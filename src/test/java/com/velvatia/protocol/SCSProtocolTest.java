/*
 * Checks the envelope SCSService builds for each call, without a network. Each test takes the
 * request a call would send, reads its multipart parts back as text and inspects the JSON. Part 0
 * is the request, with authentication, device and data objects. Part 1 is the verification JSON,
 * whose hash is a SHA-1 over a header line and the request text, the same rule ScsServer.call
 * enforces. Other tests cover SCSAuthentication's required fields and SCSDevice's id, capabilities
 * and location.
 */
package com.velvatia.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvatia.mobiapp.model.User;
import com.velvatia.util.Digest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import okhttp3.MultipartBody;
import okio.Buffer;

/** The rules every API call rests on: the envelope, its verification hash, authentication, device. */
@RunWith(RobolectricTestRunner.class)
public class SCSProtocolTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes one part's body into an okio Buffer and decodes it as UTF-8; the tests read part 0 as
     * the request JSON and part 1 as the verification JSON.
     */
    private static String text(MultipartBody body, int part) throws Exception {
        Buffer buffer = new Buffer();
        body.part(part).body().writeTo(buffer);
        return buffer.readUtf8();
    }

    @Test
    public void envelopeCarriesAuthDeviceDataAndVerificationHash() throws Exception {
        SCSService service = new SCSService(app);
        // The login password appears twice: in the authentication object and in the call's data.
        MultipartBody body = (MultipartBody) service.login("a@b.c", "pw").request().body();
        String request = text(body, 0);
        JsonObject json = JsonParser.parseString(request).getAsJsonObject();
        assertEquals("a@b.c", json.getAsJsonObject("authentication").get("user").getAsString());
        assertEquals("pw", json.getAsJsonObject("authentication").get("password").getAsString());
        assertEquals("android", json.getAsJsonObject("device").get("type").getAsString());
        assertEquals("pw", json.getAsJsonObject("data").get("password").getAsString());

        JsonObject verification = JsonParser.parseString(text(body, 1)).getAsJsonObject();
        // The verification lists exactly one covered part, "request".
        assertEquals("[\"request\"]", verification.get("parts").toString());
        Digest sha1 = new Digest("SHA-1");
        // The header counts UTF-8 bytes, not characters. For a 120-byte request it ends "part:
        // request, length: 120" plus a newline, and the request text is hashed right after it.
        sha1.update("secret: YOUR_API_SECRET\npart: request, length: " + request.getBytes(StandardCharsets.UTF_8).length + "\n");
        sha1.update(request);
        assertEquals(sha1.digestHexString(), verification.get("hash").getAsString());

        // a later call on the same service does not resend the login's data
        JsonObject next = JsonParser.parseString(text((MultipartBody) service.checkEmail("d@e.f").request().body(), 0)).getAsJsonObject();
        assertFalse(next.getAsJsonObject("data").has("password"));

        // calls without credentials carry no authentication at all
        JsonObject countries = JsonParser.parseString(text((MultipartBody) new SCSService(app).fetchCountries().request().body(), 0)).getAsJsonObject();
        assertFalse(countries.has("authentication"));
    }

    @Test
    public void authenticationJsonAndMissingCredentials() throws Exception {
        // This user has neither a password nor an access token, so toJson must throw.
        User user = new User("u@x.y", "U", null, "fi", null, null, null);
        try {
            SCSAuthentication.from(user).toJson();
            fail("no password and no token");
        } catch (SCSException e) {
            // Missing credentials give INTERNAL_ERROR, while a missing email gives an error
            // message that names the email.
            assertEquals(SCSException.INTERNAL_ERROR, e.getErrorCode());
        }
        try {
            SCSAuthentication.from(null, "pw").toJson();
            fail("no email");
        } catch (SCSException e) {
            assertTrue(e.getErrorMessage().contains("email"));
        }
        user.setAccessToken("tok");
        // Once a token is set, authentication carries the user and the token and leaves out any
        // password.
        JsonObject json = SCSAuthentication.from(user).toJson();
        assertEquals("u@x.y", json.get("user").getAsString());
        assertEquals("tok", json.get("accessToken").getAsString());
        assertFalse(json.has("password"));
        // The time is eight digits, 'T', six digits and 'Z', and the nonce is 40 lowercase hex
        // characters.
        assertTrue(json.get("time").getAsString().matches("\\d{8}T\\d{6}Z"));
        assertTrue(json.get("nonce").getAsString().matches("[0-9a-f]{40}"));
        // an empty password passes the checks but is left out
        assertFalse(SCSAuthentication.from("u@x.y", "").toJson().has("password"));
    }

    @Test
    public void deviceIdIsStableGuidAndJsonHasLocationOnlyWithPermission() throws Exception {
        String id = SCSDevice.getDeviceId(app);
        // The id is an uppercase GUID in 8-4-4-4-12 form, and a second call must return the same
        // value.
        assertTrue(id, id.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));
        assertEquals(id, SCSDevice.getDeviceId(app));

        Location fix = new Location("fused");
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        // Stores a GPS fix, but without the location permission toJson must leave out "location".
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        JsonObject json = new SCSDevice(app).toJson();
        assertEquals(id, json.get("id").getAsString());
        assertTrue(json.getAsJsonObject("capabilities").get("flash").getAsBoolean());
        String[] resolution = json.getAsJsonObject("capabilities").get("screenResolution").getAsString().split("x");
        // screenResolution is "WxH" with the width at least the height.
        assertTrue(Integer.parseInt(resolution[0]) >= Integer.parseInt(resolution[1]));
        assertFalse(json.has("location"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JsonObject location = new SCSDevice(app).toJson().getAsJsonObject("location");
        assertEquals(60.17, location.get("latitude").getAsDouble(), 1e-9);
        // The fix was made with provider "fused", yet "gps" is expected, so the reported provider
        // is the one the fix was looked up under.
        assertEquals("gps", location.get("provider").getAsString());
    }
}
