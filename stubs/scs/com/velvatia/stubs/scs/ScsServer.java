/*
 * Stand-in for the SCS REST API server, which can't be had here: a small working replacement
 * written from the app's callers (SCSAPI, SCSService, SCSVerification, SCSChunkedTransfer).
 * Accounts, tokens, Facebook links, device tokens, model releases, chunked uploads and photos are
 * kept in memory. Every call but the chunk POST and image GETs is a multipart POST with the parts
 * "request" and "verification"; the verification hash is checked before anything else.
 * Run by itself: mvn test-compile exec:java [-Dexec.args=http://127.0.0.1:8089/api/]
 */
package com.velvatia.stubs.scs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import okhttp3.MultipartReader;
import okio.Buffer;
import okio.Okio;

public class ScsServer {
    /** The shared secret the app's SCSVerification hashes with. */
    static final String SECRET = "YOUR_API_SECRET";

    // Error codes, as the app's SCSException names them.
    public static final int BAD_REQUEST = 10000;
    public static final int INVALID_COUNTRY = 10104;
    public static final int UPLOAD_FAILED = 10201;
    public static final int NO_SUCH_USER = 10400;
    public static final int BAD_FACEBOOK_TOKEN = 10401;
    public static final int AUTHENTICATION_FAILED = 20000;
    public static final int ACCOUNT_ALREADY_EXISTS = 20100;
    public static final int EMAIL_ADDRESS_NOT_VALID = 20101;
    public static final int NAME_IS_NOT_VALID = 20103;
    /** The code the app's Upload takes as "already uploaded". */
    public static final int PHOTO_ALREADY_UPLOADED = 20200;

    static final long CHUNK_MIN = 4 * 1024;
    static final long CHUNK_MAX = 256 * 1024;

    private static ScsServer running;

    /** One account: the user as the app's User serializes it, plus what the server keeps. */
    public static class Account {
        public final JsonObject user;
        public String password;
        public final Set<String> tokens = new HashSet<>();
        public final List<String> deviceTokens = new ArrayList<>();
        public final List<String> mails = new ArrayList<>();
        public final Set<String> uploadedHashes = new HashSet<>();
        public final List<JsonObject> photos = new ArrayList<>();
        public final Map<String, JsonObject> modelReleases = new HashMap<>();

        Account(JsonObject user) {
            this.user = user;
        }

        public String email() {
            return user.get("user").getAsString();
        }
    }

    private static class Transfer {
        final Account owner;
        final long length;
        final Buffer received = new Buffer();

        Transfer(Account owner, long length) {
            this.owner = owner;
            this.length = length;
        }
    }

    private static class Reply extends Exception {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final String basePath;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The email each unregistered Facebook id was last told with, for its registration. */
    private final Map<String, String> facebookEmails = new ConcurrentHashMap<>();
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, Integer> httpErrors = new ConcurrentHashMap<>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> countries = new HashMap<>();
    private int nextId = 1;

    private ScsServer(URL base) throws IOException {
        basePath = base.getPath();
        countries.put("fi", "Finland");
        countries.put("gb", "United Kingdom");
        countries.put("us", "United States");
        http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        http.createContext(basePath, this::handle);
        http.start();
    }

    /** Starts the stand-in at baseUrl (host, port and path of the app's api_server_url), once per process. */
    public static synchronized ScsServer start(String baseUrl) throws IOException {
        if (running == null) running = new ScsServer(new URL(baseUrl));
        return running;
    }

    public static void main(String[] args) throws IOException {
        String url = args.length > 0 ? args[0] : "http://127.0.0.1:8089/api/";
        start(url);
        System.out.println("SCS API stand-in listening at " + url);
    }

    /** The paths called so far, in order. */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public Account account(String email) {
        return accounts.get(email);
    }

    /** Puts an image that a GET of basePath + path serves (fetchImage). */
    public void putImage(String path, byte[] bytes) {
        images.put(path, bytes);
    }

    /** The next call to path answers this HTTP status with no body, as a failing server or proxy does. */
    public void answerNextWith(String path, int httpStatus) {
        httpErrors.put(path, httpStatus);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(basePath.length());
        calls.add(path);
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                byte[] image = images.get(path);
                send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/png");
                return;
            }
            Integer httpError = httpErrors.remove(path);
            if (httpError != null) {
                send(exchange, httpError, new byte[0], "application/json");
                return;
            }
            JsonElement data;
            try {
                data = path.startsWith("chunk/binary/") ? chunk(exchange, path) : call(exchange, path);
                answer(exchange, 0, null, data);
            } catch (Reply reply) {
                answer(exchange, reply.code, reply.getMessage(), null);
            }
        } catch (RuntimeException e) {
            answer(exchange, 10001, "Internal server error: " + e, null);
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, int code, String message, JsonElement data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("errorCode", code);
        body.addProperty("errorMessage", message);
        body.add("data", data);
        send(exchange, 200, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the two parts, checks the verification hash and runs the call. */
    private JsonElement call(HttpExchange exchange, String path) throws IOException, Reply {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new Reply(BAD_REQUEST, "Not a multipart request");
        Map<String, byte[]> parts = new HashMap<>();
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())),
                type.substring(at + "boundary=".length()))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = disposition == null ? "" : disposition.replaceAll(".*name=\"([^\"]*)\".*", "$1");
                parts.put(name, part.body().readByteArray());
            }
        }
        byte[] requestBytes = parts.get("request");
        byte[] verificationBytes = parts.get("verification");
        if (requestBytes == null || verificationBytes == null) throw new Reply(BAD_REQUEST, "Missing part");
        JsonObject verification = parse(verificationBytes);
        String expected = sha1Hex(("secret: " + SECRET + "\npart: request, length: " + requestBytes.length + "\n")
                .getBytes(StandardCharsets.UTF_8), requestBytes);
        if (!verification.has("hash") || !expected.equals(verification.get("hash").getAsString())
                || !verification.getAsJsonArray("parts").toString().contains("\"request\"")) {
            throw new Reply(BAD_REQUEST, "Verification failed");
        }
        JsonObject request = parse(requestBytes);
        JsonObject data = request.has("data") && request.get("data").isJsonObject()
                ? request.getAsJsonObject("data") : new JsonObject();
        JsonObject auth = request.has("authentication") ? request.getAsJsonObject("authentication") : null;
        synchronized (this) {
            return dispatch(path, data, auth);
        }
    }

    private JsonElement dispatch(String path, JsonObject data, JsonObject auth) throws Reply {
        switch (path) {
            case "countries": {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> c : countries.entrySet()) {
                    JsonObject country = new JsonObject();
                    country.addProperty("code", c.getKey());
                    country.addProperty("name", c.getValue());
                    list.add(country);
                }
                JsonObject result = new JsonObject();
                result.add("countries", list);
                return result;
            }
            case "checkEmail":
                checkNewEmail(str(data, "email"));
                return null;
            case "register":
                return register(data);
            case "login": {
                Account account = accounts.get(str(data, "email"));
                if (account == null || account.password == null || !account.password.equals(str(data, "password"))) {
                    throw new Reply(AUTHENTICATION_FAILED, "Wrong email or password");
                }
                return session(account);
            }
            case "loginWithFacebook": {
                if (str(data, "accessToken") == null) throw new Reply(BAD_FACEBOOK_TOKEN, "No Facebook token");
                String facebookId = str(data, "facebookId");
                for (Account account : accounts.values()) {
                    if (facebookId != null && facebookId.equals(str(account.user, "facebookId"))) {
                        account.user.addProperty("facebookAccessToken", str(data, "accessToken"));
                        return session(account);
                    }
                }
                if (facebookId != null && str(data, "email") != null) facebookEmails.put(facebookId, str(data, "email"));
                throw new Reply(NO_SUCH_USER, "No user with this Facebook id");
            }
            case "forgottenPasswordEmail": {
                Account account = accounts.get(String.valueOf(str(data, "email")));
                if (account == null) throw new Reply(NO_SUCH_USER, "No such user");
                account.mails.add("password");
                return null;
            }
            case "accountStatus":
                return userJson(authenticate(auth), null);
            case "parameters":
                authenticate(auth);
                return parameters();
            case "sendVerificationMail":
                authenticate(auth).mails.add("verification");
                return null;
            case "registerDevice": {
                String token = str(data, "gcmRegistrationId");
                if (token == null) throw new Reply(BAD_REQUEST, "No registration id");
                authenticate(auth).deviceTokens.add(token);
                return null;
            }
            case "newModelRelease": {
                Account account = authenticate(auth);
                String id = "MR" + (nextId++);
                JsonObject release = new JsonObject();
                release.addProperty("modelReleaseId", id);
                account.modelReleases.put(id, release);
                return release;
            }
            case "uploadManualModelRelease": {
                JsonObject release = authenticate(auth).modelReleases.get(String.valueOf(str(data, "modelReleaseId")));
                if (release == null) throw new Reply(BAD_REQUEST, "Unknown model release");
                release.addProperty("name", str(data, "name"));
                release.addProperty("address", str(data, "address"));
                return release.get("modelReleaseId");
            }
            case "chunkedStart": {
                Account account = authenticate(auth);
                long length = data.has("length") ? data.get("length").getAsLong() : 0;
                if (length <= 0) throw new Reply(BAD_REQUEST, "No length");
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String cookie = hex(bytes);
                transfers.put(cookie, new Transfer(account, length));
                JsonObject start = new JsonObject();
                start.addProperty("cookie", cookie);
                start.addProperty("chunkMin", CHUNK_MIN);
                start.addProperty("chunkMax", CHUNK_MAX);
                return start;
            }
            case "upload":
                return upload(authenticate(auth), data);
            default:
                throw new Reply(BAD_REQUEST, "Unknown call " + path);
        }
    }

    private void checkNewEmail(String email) throws Reply {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new Reply(EMAIL_ADDRESS_NOT_VALID, "Email address is not valid");
        }
        if (accounts.containsKey(email)) throw new Reply(ACCOUNT_ALREADY_EXISTS, "An account with this email already exists");
    }

    private JsonElement register(JsonObject data) throws Reply {
        String email = str(data, "user");
        if (email == null && str(data, "facebookId") != null) {
            // A Facebook sign-up comes without an email: the one loginWithFacebook told is used.
            email = facebookEmails.get(str(data, "facebookId"));
            if (email != null) data.addProperty("user", email);
        }
        checkNewEmail(email);
        String name = str(data, "name");
        if (name == null || name.trim().isEmpty()) throw new Reply(NAME_IS_NOT_VALID, "Name is not valid");
        if (!countries.containsKey(String.valueOf(str(data, "country")))) throw new Reply(INVALID_COUNTRY, "Invalid country");
        String password = str(data, "password");
        if (password == null && (str(data, "facebookId") == null || str(data, "facebookAccessToken") == null)) {
            throw new Reply(BAD_REQUEST, "A password or a Facebook id and token is needed");
        }
        JsonObject user = new JsonObject();
        for (String key : new String[] {"user", "name", "phoneNumber", "country", "facebookId", "facebookAccessToken"}) {
            if (str(data, key) != null) user.addProperty(key, str(data, key));
        }
        user.addProperty("emailVerified", false);
        Account account = new Account(user);
        account.password = password;
        accounts.put(email, account);
        return session(account);
    }

    /** Issues a new token to the account and answers its user. */
    private JsonElement session(Account account) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = hex(bytes);
        account.tokens.add(token);
        return userJson(account, token);
    }

    private static JsonElement userJson(Account account, String token) {
        JsonObject user = account.user.deepCopy();
        if (token != null) user.addProperty("accessToken", token);
        return user;
    }

    private Account authenticate(JsonObject auth) throws Reply {
        Account account = auth == null ? null : accounts.get(String.valueOf(str(auth, "user")));
        if (account == null || auth.get("time") == null || auth.get("nonce") == null) {
            throw new Reply(AUTHENTICATION_FAILED, "Authentication failed");
        }
        String token = str(auth, "accessToken");
        String password = str(auth, "password");
        if ((token != null && account.tokens.contains(token))
                || (password != null && password.equals(account.password))) {
            return account;
        }
        throw new Reply(AUTHENTICATION_FAILED, "Authentication failed");
    }

    private static JsonElement parameters() {
        JsonArray categories = new JsonArray();
        String[] names = {"News", "Sports", "Nature", "People"};
        for (int i = 0; i < names.length; i++) {
            JsonObject category = new JsonObject();
            category.addProperty("id", i + 1);
            category.addProperty("name", names[i]);
            categories.add(category);
        }
        JsonArray ratings = new JsonArray();
        String[] descriptions = {"Snapshot", "Good", "Great", "Excellent", "Front page"};
        for (int i = 0; i < descriptions.length; i++) {
            JsonObject rating = new JsonObject();
            rating.addProperty("rating", i + 1);
            rating.addProperty("priceString", (i + 1) * 10 + " EUR");
            rating.addProperty("exclusivePriceString", (i + 1) * 30 + " EUR");
            rating.addProperty("description", descriptions[i]);
            ratings.add(rating);
        }
        JsonObject result = new JsonObject();
        result.add("categories", categories);
        result.add("ratings", ratings);
        return result;
    }

    /** chunk/binary/<cookie>/<offset>/<length>/<crc32>: the next bytes of a transfer. */
    private JsonElement chunk(HttpExchange exchange, String path) throws IOException, Reply {
        String[] segments = path.substring("chunk/binary/".length()).split("/");
        if (segments.length != 4) throw new Reply(BAD_REQUEST, "Bad chunk path");
        byte[] body = Okio.buffer(Okio.source(exchange.getRequestBody())).readByteArray();
        synchronized (this) {
            Transfer transfer = transfers.get(segments[0]);
            if (transfer == null) throw new Reply(UPLOAD_FAILED, "Unknown transfer");
            long offset = Long.parseLong(segments[1]);
            long length = Long.parseLong(segments[2]);
            CRC32 crc = new CRC32();
            crc.update(body);
            if (offset != transfer.received.size()) throw new Reply(UPLOAD_FAILED, "Chunk out of order");
            if (length != body.length || offset + length > transfer.length) throw new Reply(UPLOAD_FAILED, "Bad chunk length");
            if (crc.getValue() != Long.parseLong(segments[3])) throw new Reply(UPLOAD_FAILED, "Checksum mismatch");
            transfer.received.write(body);
            JsonObject status = new JsonObject();
            status.addProperty("hash", transfer.received.sha1().hex());
            status.addProperty("bytesLeft", transfer.length - transfer.received.size());
            status.addProperty("bytesReceived", transfer.received.size());
            return status;
        }
    }

    private JsonElement upload(Account account, JsonObject meta) throws Reply {
        Transfer transfer = transfers.get(String.valueOf(str(meta, "chunkedCookie")));
        if (transfer == null || transfer.owner != account) throw new Reply(UPLOAD_FAILED, "Unknown transfer");
        String hash = transfer.received.sha1().hex();
        if (transfer.received.size() != transfer.length || !hash.equals(str(meta, "chunkedHash"))) {
            throw new Reply(UPLOAD_FAILED, "Transfer incomplete or hash mismatch");
        }
        transfers.remove(str(meta, "chunkedCookie"));
        if (!account.uploadedHashes.add(hash)) throw new Reply(PHOTO_ALREADY_UPLOADED, "Photo already uploaded");
        JsonObject photo = meta.deepCopy();
        photo.addProperty("photoId", "P" + (nextId++));
        photo.addProperty("size", transfer.length);
        account.photos.add(photo);
        JsonObject result = new JsonObject();
        result.add("photoId", photo.get("photoId"));
        return result;
    }

    private static JsonObject parse(byte[] bytes) throws Reply {
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Reply(BAD_REQUEST, "Bad JSON");
        }
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static String sha1Hex(byte[]... pieces) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (byte[] piece : pieces) digest.update(piece);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
