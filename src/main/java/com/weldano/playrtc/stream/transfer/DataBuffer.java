/*
 * Collects one incoming transfer, either in memory or in a file on disk, together with the header
 * that describes it. A caller sets the header, optionally calls openFile, then feeds chunks
 * through appendToFile or appendToBuffer, reads the result with toByteArray or getFilePath, and
 * finally calls close. Both append paths add to the same size counter.
 */
package com.weldano.playrtc.stream.transfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DataBuffer {

    /** data stream header */
    private DataHeader  header      = null;

    /** byte data array */
    private ByteArrayOutputStream byteBuffer = null;
    /**  received file */
    private File        file        = null;
    /**  file stream */
    private FileOutputStream fileStream = null;
    /**  byteBuffer || fileStream data size */
    private long        size        = 0L;

    public DataBuffer() {
        byteBuffer = new ByteArrayOutputStream();
    }

    public final DataHeader getHeader() {
        return header;
    }

    public final void setHeader(DataHeader header) {
        this.header = header;
    }

    // ----------------------------------------------------
    // 파일에 쓰기
    // ----------------------------------------------------
    /**
     * 파일 열기.
     */
    public final void openFile(File file) {
        this.file = file;
        try {
            // Any existing file of the same name is deleted first, so the transfer starts from an
            // empty file rather than appending to old content.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            this.fileStream = new FileOutputStream(file.getAbsolutePath(), true);
        } catch (IOException e) {
            // On failure fileStream stays null, so later appendToFile calls write nothing and
            // return false.
            e.printStackTrace();
        }
    }

    /**
     * 파일에 쓰기 
     */
    public final boolean appendToFile(int bufferLength, byte[] buffer) {
        boolean bWriteFile = false;
        if (this.fileStream != null) {
            try {
                this.fileStream.write(buffer);
                // size grows by the caller's bufferLength, and that total is what receivers report
                // as progress.
                size += (long)bufferLength;
                bWriteFile = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bWriteFile;
    }

    public final String getFilePath() {
        // Returns an empty string when openFile was never called.
        return ((this.file != null) ? this.file.getAbsolutePath() : "");
    }
 
    /**
     * 버퍼로 쓰기 
     */
    public final void appendToBuffer(int bufferLength, byte[] buffer) {
        size += (long)bufferLength;
        byteBuffer.write(buffer, 0, buffer.length);
    }

    public final byte[] toByteArray() {
        return byteBuffer.toByteArray();
    }

    public final long getSize() {
        return size;
    }

    public final void close() {
        try {
            if(this.fileStream != null) {
                this.fileStream.close();
                this.fileStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            byteBuffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
