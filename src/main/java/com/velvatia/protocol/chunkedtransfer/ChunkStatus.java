/*
 * Holds the chunk state the server reports after a binary chunk: a hash and the counts of bytes
 * received and still left, filled by Gson from the response data in SCSChunkedTransfer.
 */
package com.velvatia.protocol.chunkedtransfer;

public class ChunkStatus {

    private String hash;
    private long bytesLeft;
    private long bytesReceived;

    public long getBytesLeft() {
        return bytesLeft;
    }

    public void setBytesLeft(long bytesLeft) {
        this.bytesLeft = bytesLeft;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

}
