package com.weldano.playrtc.stream.transfer;

import com.weldano.playrtc.stream.PlayRTCDataHeader;

/**
 * Describes one incoming transfer, built from the received block info, and has no setters. count
 * is never assigned, so getCount() always returns 0.
 */
public final class DataHeader implements PlayRTCDataHeader {

    /** Data Channel 송수신 단위 ID */
    private long    id        = -1;
    /**  data stream 총 길이 */
    private long    size        = 0;
    /** Data Channel 송수신 단위 count */
    private long    count       = 0;
    /**  File 전송시 사용될 파일명*/
    private String  fileName    = null;
    /**  mimeType 전송시 확장자 */
    private String  mimeType    = null;
    /** Data Channel 송수신 data stream type */
    private int     type;

    /**
     * @param id
     * @param size
     * @param type
     * @param fileName
     * @param mimeType
     */
    public DataHeader(long id, long size, int type, String fileName, String mimeType) {
        this.id         = id;
        this.size       = size;
        this.type       = type;
        this.fileName   = fileName;
        this.mimeType   = mimeType;
    }

    @Override
    public final long getCount(){
        return count;
    }

    @Override
    public final String getFileName(){
        return fileName;
    }

    @Override
    public final long getId(){
        return id;
    }

    @Override
    public final String getMimeType() {
        return mimeType;
    }

    @Override
    public final long getSize(){
        return size;
    }

    @Override
    public final int getType(){
        return type;
    }

    @Override
    public final boolean isBinary(){
        // Any type other than DATA_TYPE_BINARY, unknown values included, counts as non-binary.
        return type == DATA_TYPE_BINARY;
    }

}
