/*
 * Models one part of a multipart form body: a field name, an optional filename, a content type,
 * and content given as text, bytes or a file. prepare() builds the part's header block, which
 * getHeaders() reads, so prepare() must run first. Text content should be added before prepare()
 * so that its charset appears in the header.
 */
package com.velvatia.protocol;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class SCSPart {
    private static final String TAG = "SCSPart";
    private static final String CRLF = "\r\n";
    static final String CONTENT_TYPE = "application/json";

    private String name;
    private String filename;
    private String contentType;
    private String textCharset;
    private byte[] headers;
    private File contentFile;
    private byte[] contentArray;

    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String FALLBACK_CHARSET = "ISO8859_1";

    SCSPart(String name, String filename, String contentType) {
        this.name = name;
        this.filename = filename;
        this.contentType = contentType;
    }

    /**
     * Text is encoded as UTF-8 and the charset is kept for the Content-Type header; byte and file
     * content set no charset.
     */
    void addContent(String content) {
        try {
            contentArray = content.getBytes(DEFAULT_CHARSET);
            textCharset = DEFAULT_CHARSET;
        } catch (UnsupportedEncodingException e) {
          // Fall back to the platform default encoding
            contentArray = content.getBytes();
            textCharset = FALLBACK_CHARSET;
        }
    }

    void addContent(File file) {
        contentFile = file;
    }
    void addContent(byte[] bytes) {
        contentArray = bytes;
    }

    void prepare() throws IOException {
        StringBuilder bldr = new StringBuilder();

        // For name "request", no filename, type application/json and UTF-8 text, the block is
        // three lines: Content-Disposition: form-data; name="request", then Content-Type:
        // application/json; charset="UTF-8", then Content-Transfer-Encoding: binary. Each line
        // ends in CRLF, and one empty CRLF line closes the headers.
        bldr.append("Content-Disposition: form-data; name=\"");
        bldr.append(name);
        bldr.append("\"");
        if (filename != null) {
            bldr.append("; filename=\"");
            bldr.append(filename);
            bldr.append("\"");
        }
        bldr.append(CRLF );

        bldr.append("Content-Type: ");
        bldr.append(contentType);
        if (textCharset != null) {
            bldr.append("; charset=\"");
            bldr.append(textCharset);
            bldr.append("\"");
        }
        bldr.append(CRLF);
        bldr.append("Content-Transfer-Encoding: binary");
        bldr.append(CRLF);
        bldr.append(CRLF);
        headers = bldr.toString().getBytes();


        int size = headers.length;
        if (hasContent()) {
            size += contentArray.length;
        }
        else if (hasFile()) {
            try {
                size += contentFile.length();
            } catch (SecurityException se) {
                throw new IOException("Can not read content file");
            }
        }
    }

    protected String getName() {
        return name;
    }

    /**
     * An empty array counts as no content. prepare checks this before hasFile, so bytes take
     * precedence over a file.
     */
    boolean hasContent() {
        return contentArray != null && contentArray.length > 0;
    }

    boolean hasFile() {
        return contentFile != null;
    }

    String getHeaders() {
        return new String(headers);
    }

    int getContentArrayLength() {
        return contentArray.length;
    }

    String getContentArray() {
        return new String(contentArray);
    }

    File getContentFile() {
        return contentFile;
    }
}
