/*
 * Immutable summary of one incoming block, built by the receiver from the block's master header
 * and handed to the listener with the header event.
 */
package com.weldano.playrtc.datachannel;

public final class BlockInfo {
    /**
     * Counted in chars for text blocks and in bytes for binary ones, because the receiver halves a
     * text block's byte total before building this.
     */
    private long size = 0L;
    private int type;
    private String fileName = null;
    private String mimeType = null;
    private int fragCount = 0;

    public BlockInfo(long size, int fragCount, int type, String fileName, String mimeType) {
        this.size = size;
        this.fragCount = fragCount;
        this.type = type;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    public final long getSize() {
        return this.size;
    }

    public final int getType() {
        return this.type;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    @Override
    public final String toString() {
        return "<size[" + this.size + "]" + ", type[" + (this.type == 0 ? "text" : "binary") + "]" + ", fileName[" + this.fileName + "]" + ", mimeType[" + this.mimeType + "]" + ">";
    }
}
