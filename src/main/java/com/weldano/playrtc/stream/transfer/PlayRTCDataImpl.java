/*
 * Bridges a data channel sender and the app. Sends go out through the sender with a time-based id,
 * and the sender's callbacks become observer calls, most of them posted to the UI thread. Incoming
 * data is assembled per transfer in a DataBuffer held in a table keyed by id: in memory, or, for
 * named binary data in File mode, in a file under the app's storage directory. The receive
 * handlers rely on the order header, then chunks, then completion, and they drop chunks or
 * completions that have no matching header. A receivingFile flag shared by the header, completion
 * and error handlers decides whether file-receive reports are sent over HTTP.
 */
package com.weldano.playrtc.stream.transfer;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.weldano.playrtc.PlayRTCEnvironment;
import com.weldano.playrtc.connector.DataConnector;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.datachannel.BlockInfo;
import com.weldano.playrtc.datachannel.DataChannelListener;
import com.weldano.playrtc.datachannel.DataChannelSender;
import com.weldano.playrtc.observer.PlayRTCDataObserver;
import com.weldano.playrtc.observer.PlayRTCSendDataObserver;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.util.android.ThreadUtils;
import com.weldano.playrtc.util.logging.FileReport;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Passes data channel events to the app observer. Incoming transfers are keyed by their id as a
 * string: a header creates the buffer, chunks fill it, and onReceiveCompleteEvent delivers and removes it.
 */
public final class PlayRTCDataImpl
implements DataChannelListener, PlayRTCData {

    private static final String TAG = "PlayRTCData";

    /**
     * Supplies the Android context, the config used for reports, and the readiness check for the
     * elapsed-time toast.
     */
    private PlayRTCEnvironment                   session                 = null;
    /** data channel */
    private DataChannelSender                      connection              = null;
    /** data channel 대상 peer id */
    private String                          peerId                  = null;
    /** data channel 이름 */
    private String                          label                   = null;
    /** data channle 상태 */
    private PlayRTCDataStatus               status                  = PlayRTCDataStatus.None;
    /** data channel observer */
    private PlayRTCDataObserver             observer                = null;
    /** data channel signaling 대상 */
    private DataConnector                   connector               = null;

    /**
     * Byte by default, so received data is kept in memory unless the app selects File.
     */
    private PlayRTCFileReveType             fileReveMode    = PlayRTCFileReveType.Byte;
    private long                            startTime       = 0;
    /** receiving file data */
    private boolean                         receivingFile = false;

    /** receiving data buffer collection */
    private Hashtable<String, DataBuffer>   receivingBuffers;

    public PlayRTCDataImpl(PlayRTCEnvironment session,
            String peerId,
            String label,
            DataChannelSender connection,
            DataConnector connector) {
        receivingBuffers = new Hashtable<String, DataBuffer>();

        this.session    = session;

        this.peerId     = peerId;
        this.label      = label;
        this.connection = connection;
        // Registers this object for the sender's events, so the DataChannelListener methods below
        // are driven by the sender.
        this.connection.setListener(this);

        this.connector  = connector;
    }

    /**
     * Maps the sender's numeric error codes to PlayRTCDataCode; any code not listed here yields
     * None, for example 3040 gives None.
     */
    private static PlayRTCDataCode toDataCode(int code) {
        PlayRTCDataCode dataCode = PlayRTCDataCode.None;

        if (code == 3001) {
            dataCode = PlayRTCDataCode.NotOpen;
        } else if (code == 3020) {
            dataCode = PlayRTCDataCode.FileIO;
        } else if (code == 3030) {
            dataCode = PlayRTCDataCode.ParseFail;
        } else if (code == 3010) {
            dataCode = PlayRTCDataCode.SendFail;
        }

        return dataCode;
    }

    /**
     * Builds the file-transfer report sent by sendHttpLog. It holds the token and channel ids from
     * the session config, the given result code and size, and the call direction from the sender's
     * role: OFFER gives "caller" and any other role gives "callee".
     */
    private FileReport createFileReport(String resultCode, long fileRcvSize){
        //Call 방향
        WebRTCPeer.PeerType role = this.connection.getRole();
        FileReport fileReport = PlayRTCLogger.newFileReport();
        fileReport.setTokenId(session.getConfig().getTokenId());
        fileReport.setChannelId(session.getConfig().getChannelId());
        fileReport.setResultCode(resultCode);
        fileReport.setCallType(role == WebRTCPeer.PeerType.OFFER ? "caller" : "callee");
        fileReport.setFileRcvSize(fileRcvSize);
        return fileReport;
    }
    //
    //                   PlayRTCDataImpl : DataChannelListener
    //

    @Override
    public final void onReceiveCompleteEvent(String peerId, String label, long id) {
        PlayRTCLogger.info(TAG,  "onDataChannelFinishLoading peerId[%s label[%s] id[%s] ..."
                ,  new Object[] {peerId, label, id+""});


        // When the session is ready, the time since the latest header is shown as a toast on the
        // UI thread; if two transfers overlap, startTime belongs to the later header.
        if(this.session.isReady()) {
            final long elapsedTime = System.currentTimeMillis() - this.startTime;
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PlayRTCDataImpl.this.session.getContext(), "elasedTime = " +  elapsedTime, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (this.observer != null) {
            String sendid = String.valueOf(id);
            // Removing the buffer here ends the transfer, so a repeated completion for the same id
            // finds nothing and returns.
            final DataBuffer buffer = receivingBuffers.remove(sendid);
            if (buffer == null) {
                return;
            }

            final String remotePeerId = peerId;
            // Taken for this transfer and cleared here, before the next header can change it, so
            // a later receive error does not send a failure log for this finished transfer.
            final boolean receivedFile = receivingFile;
            receivingFile = false;

            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final DataHeader header = buffer.getHeader();
                    //파일 수신 성공 이력 기록
                    if(receivedFile) {
                        PlayRTCLogger.sendHttpLog(createFileReport("200", header.getSize()).toJson());
                    }
                    // In File mode a received file is handed over as the bytes of its absolute
                    // path rather than its content; every other transfer gets the collected bytes.
                    final byte[] dataBytes = ((receivedFile && fileReveMode == PlayRTCFileReveType.File) ? buffer.getFilePath().getBytes() : buffer.toByteArray());
                    observer.onMessage(PlayRTCDataImpl.this, remotePeerId, PlayRTCDataImpl.this.label, header, dataBytes);
                    // The buffer is closed after the observer returns, which also closes the file
                    // stream opened at header time.
                    buffer.close();
                }
            });
        }
    }

    @Override
    public final void onTextReceivedEvent(final String remotePeerId, final String label, long id, final int index, final int size, final String data) {
        PlayRTCLogger.info(TAG,  "onDataChannelReceiveData peerId[%s] label[%s] id[%s] index[%d] text[%s]..."
                ,  new Object[] {remotePeerId, label, id+"", index, data});

        if (this.observer != null) {
            String sendid = String.valueOf(id);
            // Chunks for an id with no buffer, because no header was seen or the transfer already
            // completed, are dropped silently.
            final DataBuffer buffer = receivingBuffers.get(sendid);
            if (buffer != null) {
                final DataHeader header = buffer.getHeader();

                // Text chunks always go to memory, even in File mode, since only binary headers
                // open a file.
                buffer.appendToBuffer(size, data.getBytes());

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        observer.onProgress(PlayRTCDataImpl.this, remotePeerId, PlayRTCDataImpl.this.label,
                                index, buffer.getSize(), header);
                    }
                });
               
            }
        }
    }

    @Override
    public final void onBytesReceivedEvent(final String remotePeerId, final String label, long id, final int index,final  int size, final byte[] buffer) {
        PlayRTCLogger.info(TAG,  "onDataChannelReceiveData peerId[%s] label[%s] id[%s] index[%d] buffer[%d]..."
                ,  new Object[] {remotePeerId, label, id+"", index, buffer.length});

        if (this.observer != null) {
            String sendid = String.valueOf(id);
            final DataBuffer dataBuffer = receivingBuffers.get(sendid);
            if (dataBuffer != null) {
                final DataHeader header = dataBuffer.getHeader();
                // Mirrors the choice made at header time: named data in File mode goes to the file
                // opened there, and the rest goes to memory.
                if(!TextUtils.isEmpty(header.getFileName()) && fileReveMode == PlayRTCFileReveType.File) {
                    dataBuffer.appendToFile(size, buffer);
                } else {
                    dataBuffer.appendToBuffer(size, buffer);
                }
                // The size is read now, before posting, so each progress call reports the total
                // after this chunk and not a later one.
                final long bufferSize = dataBuffer.getSize();

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        observer.onProgress(PlayRTCDataImpl.this, remotePeerId, PlayRTCDataImpl.this.label, 
                                index, bufferSize, header);
                    }
                });
                
            }
        }
    }

    @Override
    public final void onReceiveErrorEvent(String remotePeerId,
            String label,
            long id,
            int code,
            String desc) {
        PlayRTCDataCode errorCode = toDataCode(code);
        final String description = desc;
        // receivingFile keeps the state of the latest named binary header until its completion
        // clears it, so only a file transfer in progress produces a failure report.
        if(this.receivingFile) {
            //Receiving error
            PlayRTCLogger.sendHttpLog(createFileReport("601", 0).toJson());
        }
        PlayRTCLogger.info(TAG,  "onDataChannelError peerId[%s label[%s] id[%s] code[%s] desc[%s]..."
                ,  new Object[] {remotePeerId, label, id+"", errorCode, description});

        if (this.observer != null) {
            // The observer gets the enum name as its description, for example "FileIO", not the
            // sender's desc text; this call is made directly and is not posted to the UI thread.
            this.observer.onError(this, remotePeerId, this.label, id, errorCode, errorCode+"");
        }
    }

    @Override
    public final void onSendError(String peerId,
            String label,
            long id,
            int code,
            String desc,
            PlayRTCSendDataObserver sendObserver) {
        PlayRTCDataCode errorCode = toDataCode(code);
        final String description = desc;

        PlayRTCLogger.info(TAG,  "onDataChannelSendError peerId[%s label[%s] id[%s] code[%s] desc[%s]..."
                ,  new Object[] {peerId, label, id+"", errorCode, description});

        if (sendObserver != null) {
            // As with receive errors, the description is the enum name and the call runs directly
            // on the current thread.
            sendObserver.onError(this, peerId, this.label, id, errorCode, errorCode+"");
        }
    }

    @Override
    public final void onSendProgress(final String peerId, String label, final long id, final long size, final long send,
            final long speed, final PlayRTCSendDataObserver sendObserver) {
        PlayRTCLogger.info(TAG,  "onDataChannelSending peerId[%s] label[%s] id[%s] size[%s] send[%s]..."
                ,  new Object[] {peerId, label, id+"", String.valueOf(size), String.valueOf(send)});

        if (sendObserver != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The percentage uses integer math, so send 250 of size 1000 gives 25; a zero
                    // size reports 100 instead of dividing by zero.
                    sendObserver.onSending(PlayRTCDataImpl.this, peerId, PlayRTCDataImpl.this.label, id, send, size,
                            speed, size == 0 ? 100 : send * 100 / size);
                }
            });
        }
    }

    @Override
    public final void onSendComplete(String peerId,
            String label,
            long id,
            long size,
            PlayRTCSendDataObserver sendObserver) {
        PlayRTCLogger.info(TAG,  "onDataChannelFinishSending peerId[%s] label[%s] id[%s]..."
                ,  new Object[] {peerId, label, id+""});

        if (sendObserver != null) {
            // Called directly, unlike onSending, which is posted to the UI thread.
            sendObserver.onSuccess(this, peerId, this.label, id, size);
        }
    }

    @Override
    public final void onReceiveHeaderEvent(String remotePeerId, String label, long id, BlockInfo info) {
        PlayRTCLogger.info(TAG,  "onDataChannelReceiveHeader peerId[%s] label[%s] id[%s] header[%s]..."
                ,  new Object[] {remotePeerId, label, id+"", info.toString()});

        // Without an observer no buffer is created, so all later chunks and the completion for
        // this id are ignored.
        if (this.observer == null) {
            return;
        }

        // startTime feeds the elapsed time shown in onReceiveCompleteEvent.
        this.startTime = System.currentTimeMillis();

        DataHeader header = new DataHeader(id, info.getSize(), info.getType(),
                info.getFileName(), info.getMimeType());
        String sendid = String.valueOf(id);
        DataBuffer buffer = new DataBuffer();
        buffer.setHeader(header);
        // Reset for every header, so a text transfer that follows a file transfer is not taken for
        // a file.
        this.receivingFile = false;

        if (info.getType() == DataHeader.DATA_TYPE_BINARY) {
            String fileName = info.getFileName();
            // Set for any named binary transfer, in Byte mode too, so success and failure reports
            // also cover files kept in memory.
            this.receivingFile = !TextUtils.isEmpty(header.getFileName());
            if(!TextUtils.isEmpty(fileName) && fileReveMode == PlayRTCFileReveType.File) {
                String appPackageName = session.getContext().getApplicationInfo().packageName;
                // With external storage mounted the app's folder there is used, otherwise the
                // internal files dir.
                boolean sdCard = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
                String dir = sdCard ?
                        Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/Android/data/" +
                        appPackageName +
                        "/files"
                        : session.getContext().getFilesDir().getAbsolutePath();

                Log.d(TAG, "File[" + fileName + "]");

                File pathFile = new File(dir);
                // Creates the directory and any missing parents; an existing directory is left as
                // it is.
                pathFile.mkdirs();
                // only the last path element of the remote name is used, so the file stays in dir
                File recvFile = new File(pathFile.getAbsoluteFile()  + "/" + new File(fileName).getName());
                buffer.openFile(recvFile);
                Log.d(TAG, "FilePath[" + recvFile.getAbsolutePath() + "]");
            }
        }

        // Stored under the id as a string, so id 42 becomes "42"; a second header with the same id
        // replaces the earlier buffer.
        receivingBuffers.put(sendid, buffer); 
    }

    @Override
    public final void onStateChanged(String pid,
            String label,
            DataChannelSender.ChannelState newState) {
        PlayRTCLogger.info(TAG,  "onDataChannelChange peerId[%s label[%s] newState[%s]..."
                ,  new Object[] {pid, label, newState});

        // Without an observer the status is not updated either, so getStatus keeps its last value.
        if (this.observer == null) {
            return;
        }

        // Each sender state maps to the status of the same name; any other state leaves status
        // unchanged, but the observer is still notified.
        if (newState == DataChannelSender.ChannelState.NONE) {
            status = PlayRTCDataStatus.None;
        }

        if (newState == DataChannelSender.ChannelState.CONNECTING) {
            status = PlayRTCDataStatus.Connecting;
        }

        if (newState == DataChannelSender.ChannelState.OPEN) {
            status = PlayRTCDataStatus.Open;
        }

        if (newState == DataChannelSender.ChannelState.CLOSING) {
            status = PlayRTCDataStatus.Closing;
        }

        if (newState == DataChannelSender.ChannelState.CLOSED) {
            status = PlayRTCDataStatus.Closed;
        }

        // Reports the peerId given at construction, not the pid passed with the event.
        this.observer.onStateChange(this, this.peerId, this.label, status);
    }

    @Override
    public final void onSendStarted(String peerId, String label, long id) {
        PlayRTCLogger.info(TAG,  "onDataChannelSendingReady peerId[%s] label[%s] id[%s]..."
                ,  new Object[] {peerId, label, id+""});
    }

    //
    //                   PlayRTCData
    //

    @Override
    public final PlayRTCFileReveType getFileReveMode() {
        return this.fileReveMode;
    }

    @Override
    public final PlayRTCDataStatus getStatus() {
        return status;
    }

    @Override
    public final long sendByte(byte[] bytes, String mimeType, PlayRTCSendDataObserver obs) {
        // The send id is the current time in milliseconds; the sender's callbacks carry it back,
        // so the caller can match progress and results to the id this method returned.
        final long sendid = System.currentTimeMillis();

        PlayRTCLogger.info(TAG,  "sendByte bytes[%d] mimeType[%s]"
                , bytes.length, mimeType);

        this.connection.sendByteData(sendid, bytes, mimeType, obs);
        return sendid;
    }

    @Override
    public final long sendFile(File f, PlayRTCSendDataObserver obs) {
        final long sendid = System.currentTimeMillis();

        PlayRTCLogger.info(TAG,  "sendFile File f[%s]"
                , f.getAbsolutePath());

        // Files go through sendFileData and streams through sendStreamData; both kinds of send
        // return the same kind of time-based id.
        this.connection.sendFileData(sendid, f, obs);
        return sendid;
    }

    @Override
    public final long sendFile(InputStream is, String fileName, PlayRTCSendDataObserver obs) {
        final long sendid = System.currentTimeMillis();

        PlayRTCLogger.info(TAG,  "sendFile InputStream fileName[%s]"
                , fileName);

        // The stream is passed on as it is; this method neither reads nor closes it.
        this.connection.sendStreamData(sendid, is, fileName, obs);
        return sendid;
    }

    @Override
    public final long sendText(String text, PlayRTCSendDataObserver obs) {
        final long sendid = System.currentTimeMillis();

        PlayRTCLogger.info(TAG,  "sendText text[%d][%s]"
                , text.length(), text);

        this.connection.sendTextData(sendid, text, obs);
        return sendid;
    }

    @Override
    public final void setEventObserver(PlayRTCDataObserver observer) {
        // Setting null stops all receive delivery; send callbacks go to the observer given with
        // each send and are not affected.
        this.observer = observer;
    }

    @Override
    public final void setFileReveMode(PlayRTCFileReveType type) {
        // Takes effect for transfers whose header arrives afterwards, and also for chunks and
        // completions of a transfer already under way, since each of them reads the field again.
        this.fileReveMode = type;
    }
    
}
