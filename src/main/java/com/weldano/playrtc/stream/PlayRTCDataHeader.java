package com.weldano.playrtc.stream;

public interface PlayRTCDataHeader {
    /**
     * Values of getType(); isBinary() is true only for DATA_TYPE_BINARY.
     */
    public static final int DATA_TYPE_TEXT = 0;
    public static final int DATA_TYPE_BINARY = 1;

    public long     getCount();
    /**
     * @return  File Name
     */
    public String   getFileName();
    /**
     * @return  DataId
     */
    public long     getId();
    /**
     * @return  mimeType
     */
    public String   getMimeType();
    /**
     * @return  Total Data Length
     */
    public long     getSize();

    public int      getType();

    public boolean isBinary();

}
