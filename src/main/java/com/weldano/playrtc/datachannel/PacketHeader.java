/*
 * Mutable holder for one decoded message header, filled field by field by the receiver's
 * parseHeader and read back when building block info and fragment events. Fields that a header
 * type does not carry keep their defaults, so a fragment header leaves totalSize, dataType,
 * fragCount and the names at zero or null.
 */
package com.weldano.playrtc.datachannel;

public final class PacketHeader {
    private long packetId = 0L;
    /**
     * Total block size as sent, in bytes; the receiver halves it for text to get a char count.
     */
    private long totalSize = 0L;
    private int headerType = 0;
    private int dataType = 0;
    /**
     * Null unless a binary master header held a non-empty name, which is stored with spaces
     * removed; mimeType follows the same rule.
     */
    private String fileName = null;
    private String mimeType = null;
    private int fragCount = 0;
    private int fragIndex = 0;
    /**
     * Byte length of the data that follows the header in the same message; the parser only stores
     * values from 0 up to the bytes remaining.
     */
    private int fragSize = 0;

    public final long getPacketId() {
        return this.packetId;
    }

    public final void setPacketId(long packetId) {
        this.packetId = packetId;
    }

    public final long getTotalSize() {
        return this.totalSize;
    }

    public final void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public final int getHeaderType() {
        return this.headerType;
    }

    public final void setHeaderType(int headerType) {
        this.headerType = headerType;
    }

    public final int getDataType() {
        return this.dataType;
    }

    public final void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final int getFragCount() {
        return this.fragCount;
    }

    public final void setFragCount(int fragCount) {
        this.fragCount = fragCount;
    }

    public final int getFragIndex() {
        return this.fragIndex;
    }

    public final void setFragIndex(int fragIndex) {
        this.fragIndex = fragIndex;
    }

    public final int getFragSize() {
        return this.fragSize;
    }

    public final void setFragSize(int fragSize) {
        this.fragSize = fragSize;
    }

    /**
     * One-line summary for logging: headerType 0 prints master and any other value prints frag,
     * while dataType 0 prints text and any other value prints binary.
     */
    public final String describe() {
        StringBuilder builder;
        builder = new StringBuilder();

        builder.append("id[" + this.packetId + "]").
                append(" totSize[" + this.totalSize + "]").
                append(" headerType[" + (this.headerType == 0 ? "master" : "frag") + "]").
                append(" dataType[" + (this.dataType == 0 ? "text" : "binary") + "]").
                append(" fileName[" + this.fileName + "]").
                append(" mimeType[" + this.mimeType + "]").
                append(" fragCount[" + this.fragCount + "]").
                append(" fragIndex[" + this.fragIndex + "]").
                append(" fragSize[" + this.fragSize + "]");

        return builder.toString();
    }
}
