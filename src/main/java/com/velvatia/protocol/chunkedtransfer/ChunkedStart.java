/*
 * Holds the server's answer to starting a chunked upload, read by Gson from the response data: a
 * cookie string plus chunkMin and chunkMax values, with plain getters and setters.
 */
package com.velvatia.protocol.chunkedtransfer;

public class ChunkedStart {

    private String cookie;
    private long chunkMin;
    private long chunkMax;

    public void setChunkMax(long chunkMax) {
        this.chunkMax = chunkMax;
    }

    public void setChunkMin(long chunkMin) {
        this.chunkMin = chunkMin;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public long getChunkMax() {
        return chunkMax;
    }

    public long getChunkMin() {
        return chunkMin;
    }

    public String getCookie() {
        return cookie;
    }

}
