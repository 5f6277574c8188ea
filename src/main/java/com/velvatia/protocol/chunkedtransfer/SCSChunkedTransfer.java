/*
 * Uploads one chunk of bytes per call with a raw HttpURLConnection POST, outside the Retrofit
 * service. sendBytes computes a CRC32 of the bytes and passes it, with the cookie, offset and
 * length, to chunkBinary. chunkBinary puts these in the URL path, posts the bytes, reads the whole
 * reply and maps it to a ChunkStatus, turning server errors and unreadable JSON into SCSException.
 */
package com.velvatia.protocol.chunkedtransfer;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velvatia.protocol.SCSException;
import com.velvatia.protocol.SCSResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

public class SCSChunkedTransfer {

    private static final String TAG = SCSChunkedTransfer.class.getSimpleName();

    private final String serverUrl;
    /**
     * Reused by every sendBytes call and reset first, so one instance sends one chunk at a time.
     */
    private CRC32 checksum;

    public SCSChunkedTransfer(String apiUrl, long chunkSize) {
        serverUrl = apiUrl;
        checksum = new CRC32();
    }

    /**
     * Here checksum is the decimal CRC string, which hides the CRC32 field of the same name; null
     * or empty leaves the last path segment out.
     */
    private ChunkStatus chunkBinary(final String cookie, final long offset, final long length,
                                    final byte[] data, final String checksum) throws IOException, SCSException {
        // Example: cookie "c1", offset 0, length 4096 and checksum "123" give
        // chunk/binary/c1/0/4096/123; serverUrl is prefixed without a separator, so it must end
        // with a slash.
        String path = "chunk/binary/" + cookie + "/" + offset + "/" + length;
        if (!TextUtils.isEmpty(checksum)) {
            path += "/" + checksum.trim();
        }

        HttpURLConnection connection = null;
        OutputStream os = null;
        try {
            // Up to two attempts until the server answers with a response code
            for (int attempt = 0; attempt < 2; attempt++) {
                // A retry first releases the attempt before it.
                if (os != null) os.close();
                if (connection != null) connection.disconnect();
                connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                os = connection.getOutputStream();
                os.write(data, 0, (int) length); //FIXME length too long could be overflowed.
                // getResponseCode returns -1 when the reply is not valid HTTP; after a second such
                // reply the code still reads from the second connection.
                if (connection.getResponseCode() > 0)
                    break;
            }

            StringBuffer jsonResponseSb = new StringBuffer();
            // For HTTP error codes getInputStream throws IOException, which reaches the caller
            // after finally closes the stream and connection.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputStr;
            while ((inputStr = bufferedReader.readLine()) != null) {
                jsonResponseSb.append(inputStr);
            }
            bufferedReader.close();

            Gson gson = new Gson();
            Type type = new TypeToken<SCSResponse<ChunkStatus>>() {
            }.getType();
            SCSResponse<ChunkStatus> response = gson.fromJson(jsonResponseSb.toString(), type);

            if (response.hasErrors()) {
                throw new SCSException(response);
            }

            return response.getData();

        } catch (JsonSyntaxException jse) {
            throw new SCSException(3000,
                    "Failed to parse server JSON", jse.toString());
        } finally {
            if (os != null) os.close();
            if (connection != null) connection.disconnect();
        }
    }

    public ChunkStatus sendBytes(long offset, int byteCount, byte[] dataBytes, String cookie) throws IOException, SCSException {
        checksum.reset();
        checksum.update(dataBytes, 0, byteCount);

        // getValue is the unsigned 32-bit CRC, so this string ranges from 0 to 4294967295.
        String checksumStr = String.valueOf(checksum.getValue());
        try {
            return chunkBinary(cookie, offset, byteCount, dataBytes, checksumStr);
        } catch (IOException e) {
            Log.e(TAG, "ChunkStatus sendBytes caught IOException: " + e.getMessage(), e);
            throw e;
        }
    }

}
