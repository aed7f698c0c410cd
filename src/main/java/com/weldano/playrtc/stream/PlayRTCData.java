package com.weldano.playrtc.stream;

import com.weldano.playrtc.observer.PlayRTCDataObserver;
import com.weldano.playrtc.observer.PlayRTCSendDataObserver;

import java.io.File;
import java.io.InputStream;

/**
 * Data channel to one peer. Each send returns an id, the send time in milliseconds, which the send
 * observer's callbacks carry back.
 */
public interface PlayRTCData {

    public static enum PlayRTCDataCode {
        None, NotOpen, SendBusy, SendFail, FileIO, ParseFail
    }
    public static enum PlayRTCDataStatus {
        None, Connecting, Open, Closing, Closed
    }
    /**
     * Byte keeps received data in memory. File writes named binary transfers to a file and
     * delivers the file path as the message bytes.
     */
    public static enum PlayRTCFileReveType {
        Byte, File
    }

    public PlayRTCFileReveType getFileReveMode();

    PlayRTCDataStatus getStatus();

    /**
     * @param bytes
     * @param mimeType
     * @param observer
     * @return
     *         sendid
     */
    long sendByte(byte[] bytes, String mimeType, PlayRTCSendDataObserver observer);

    /**
     * @param file
     * @param observer
     * @return
     *         sendid
     */
    long sendFile(File file, PlayRTCSendDataObserver observer);

    /**
     * @param inputStream
     * @param fileName
     * @param observer
     * @return
     *         sendid
     */
    long sendFile(InputStream inputStream, String fileName, PlayRTCSendDataObserver observer);

    /**
     * @param text
     * @param observer
     * @return
     *         sendid
     */
    long sendText(String text, PlayRTCSendDataObserver observer);

    void setEventObserver(PlayRTCDataObserver observer);

    void setFileReveMode(PlayRTCFileReveType mode);

}
