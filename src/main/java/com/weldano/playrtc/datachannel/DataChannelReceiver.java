/*
 * Turns raw messages arriving on a WebRTC data channel into block-level events. Each message
 * starts with a header that parseHeader decodes. onMessage uses the receiving flag and
 * expectedFragments to treat the first message of a block as its master header, every message as a
 * fragment, and the fragment whose index reaches the announced count as the block's end. Events
 * are wrapped in Payload objects and posted through a Handler, so MessageHandler delivers them to
 * the Listener on the thread whose Looper built the receiver. Channel state changes call the
 * Listener directly, and unreadable messages produce an error event instead.
 */
package com.weldano.playrtc.datachannel;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

public final class DataChannelReceiver implements DataChannel.Observer {
    /**
     * Set to 0 while waiting for a new block's first message and to 1 while its fragments are
     * arriving; onMessage flips it in both directions.
     */
    private int receiving = 0;
    private Listener listener = null;
    private DataChannel dataChannel = null;
    private String label = "datachannel";
    private DataChannel.State state;
    /**
     * Fragment count taken from the current block's master header; the block completes when a
     * fragment with index expectedFragments - 1 arrives.
     */
    private int expectedFragments;
    private long bufferedAmount;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this receiver.
     */
    private Handler handler;

    /**
     * Unpacks a Payload and calls the listener captured in it; message.what selects the callback
     * (1 header, 2 text fragment, 3 binary fragment, 4 block complete, 99 error), and any other
     * code is ignored.
     */
    static final class MessageHandler extends Handler {
        @Override
        public final void handleMessage(Message message) {
            DataChannelReceiver.Payload payload = (DataChannelReceiver.Payload)message.obj;
            if(message.what == 1) {
                if(payload.listener != null) {
                    BlockInfo blockInfo = (BlockInfo)payload.payload;
                    payload.listener.onBlockHeader(payload.label, payload.packetId, blockInfo);
                }
            } else if(message.what == 2) {
                if(payload.listener != null) {
                    payload.listener.onTextFragment(payload.label, payload.packetId, payload.fragIndex, payload.fragSize, (String)payload.payload);
                }
            } else if(message.what == 3) {
                if(payload.listener != null) {
                    payload.listener.onBinaryFragment(payload.label, payload.packetId, payload.fragIndex, payload.fragSize, (byte[])payload.payload);
                }
            } else if(message.what == 4) {
                if(payload.listener != null) {
                    payload.listener.onBlockComplete(payload.label, payload.packetId);
                }
            } else if(message.what == 99 && payload.listener != null) {
                payload.listener.onError(payload.label, payload.packetId, payload.errorCode, payload.errorMessage);
            }
        }
    }

    /**
     * Reads regionLength / 2 unsigned 16-bit units and makes each one a char, so a region of 10
     * bytes gives 5 chars; with an odd length the last byte is left unread in the buffer.
     */
    private static String readChars(int regionLength, ByteBuffer payloadBuffer) {
        int[] codePoints;
        int expectedCharCount;
        int index;

        expectedCharCount = regionLength / 2;
        codePoints = new int[expectedCharCount];
        for (index = 0; index < expectedCharCount; index++) {
            codePoints[index] = payloadBuffer.getShort() & 0xffff;
        }

        return new String(codePoints, 0, expectedCharCount);
    }

    /**
     * Reads a fixed field of 128 16-bit units (256 bytes) and drops only the trailing zero units,
     * so "a.txt" followed by 123 zeros yields a 5-char string and an all-zero field yields an
     * empty string.
     */
    private static String readPaddedChars(ByteBuffer payloadBuffer) {
        int index;

        int[] codePoints = new int[128];
        for (index = 0; index < 128; index++) {
            codePoints[index] = payloadBuffer.getShort() & 0xffff;
        }

        index = 127;
        int traceIndex;
        int effectiveCount = 0;
        do {
            if(index < 0) {
                effectiveCount = 0;
                break;
            }

            // trim trailing null chars
            traceIndex = index;
            if(codePoints[traceIndex] == 0) {
                index--;
            }  else {
                effectiveCount = traceIndex + 1;
                break;
            }
        } while(true);

        return new String(codePoints, 0, effectiveCount);
    }

    public DataChannelReceiver(DataChannel dataChannel, String label, Listener listener) {
        // The state stays CLOSED until the channel reports a change through onStateChange.
        this.state = DataChannel.State.CLOSED;
        this.bufferedAmount = 0L;
        this.expectedFragments = 0;
        this.handler = new MessageHandler();
        this.dataChannel = dataChannel;
        this.label = label;
        this.listener = listener;
    }

    public final DataChannel.State getState() {
        return this.state;
    }

    @Override
    public final void onBufferedAmountChange(long amount) {
        this.bufferedAmount = amount;
    }

    /**
     * Only parses the message and posts events, leaving the callbacks to MessageHandler; nothing
     * happens when no listener was given.
     */
    @Override
    public final void onMessage(DataChannel.Buffer buffer) {
        if(this.listener != null) {
            boolean binary;
            ByteBuffer payloadBuffer;
            int dataType;
            int regionLength;
            byte[] binaryPayload;
            int effectiveType;

            binary = buffer.binary;
            payloadBuffer = buffer.data;
            PacketHeader header;
            try {
                // parseHeader advances the buffer's position past the header, so the reads below
                // start at the fragment data.
                header = this.parseHeader(payloadBuffer);
            } catch (BufferUnderflowException e) {
                // shorter than its header: not packetized data
                header = null;
            }

            // Reached both for messages too short for their header and for headers that
            // parseHeader rejects; the error carries packetId 0 because no id is kept.
            if(header == null) {
                Message message = this.handler.obtainMessage(99);
                DataChannelReceiver.Payload payload = new DataChannelReceiver.Payload();
                payload.label = this.label;
                payload.listener = this.listener;
                payload.errorCode = 3030;
                payload.errorMessage = "NO_PACKETIZED_DATA";
                message.obj = payload;
                this.handler.sendMessage(message);
            } else {
                // A message arriving while no block is open is taken as the block's master header,
                // and the same message is then also handled as the block's first fragment below.
                if(this.receiving == 0) {
                    dataType = header.getDataType();
                    // Text totals are sent as byte counts of 16-bit units, so they are halved to a
                    // char count: a total of 20 bytes becomes a size of 10.
                    long totalSize = dataType == 0 ? (long) header.getTotalSize() / 2L : (long)header.getTotalSize();
                    BlockInfo blockInfo = new BlockInfo(totalSize, header.getFragCount(), dataType, header.getFileName(), header.getMimeType());
                    this.expectedFragments = 0;
                    Log.e("DATA-CHANNEL", "DATA_BLOCK_NONE totSize = " + totalSize + " fragCount="+header.getFragCount());

                    Message message;
                    DataChannelReceiver.Payload payload;
                    if(this.listener == null) {
                        return;
                    }

                    message = this.handler.obtainMessage(1);
                    payload = new DataChannelReceiver.Payload();
                    payload.label = this.label;
                    payload.packetId = header.getPacketId();
                    payload.payload = blockInfo;
                    payload.binary = binary;
                    payload.listener = this.listener;
                    message.obj = payload;
                    this.handler.sendMessage(message);
                    // Set only after the header event is posted, so the following messages of this
                    // block skip this branch.
                    this.receiving = 1;
                    this.expectedFragments = header.getFragCount();
                }

                dataType = header.getDataType();
                if(this.listener != null) {
                    // A fragment header carries no data type, so the buffer's binary flag decides;
                    // a fragment header on a non-binary message falls back to dataType, which is 0
                    // there and so reads as text.
                    if(header.getHeaderType() == 1 && binary) {
                        effectiveType = 1;
                    } else {
                        effectiveType = dataType;
                    }

                    // parseHeader has already checked that fragSize is not negative and fits in
                    // the remaining bytes, so the reads below stay inside the buffer.
                    regionLength = header.getFragSize();
                    DataChannelReceiver.Payload payload;
                    if(effectiveType == 0) {
                        String text = readChars(regionLength, payloadBuffer);
                        Message message = this.handler.obtainMessage(2);
                        payload = new DataChannelReceiver.Payload();
                        payload.label = this.label;
                        payload.packetId = header.getPacketId();
                        payload.fragIndex = header.getFragIndex();
                        payload.payload = text;
                        payload.fragSize = regionLength;
                        payload.binary = binary;
                        payload.listener = this.listener;
                        message.obj = payload;
                        this.handler.sendMessage(message);
                    } else {
                        // Copies exactly fragSize bytes into a new array, so the listener gets
                        // data that does not share the channel's buffer.
                        binaryPayload = new byte[regionLength];
                        payloadBuffer.get(binaryPayload, 0, header.getFragSize());
                        Message message = this.handler.obtainMessage(3);
                        payload = new DataChannelReceiver.Payload();
                        payload.label = this.label;
                        payload.packetId = header.getPacketId();
                        payload.fragIndex = header.getFragIndex();
                        payload.payload = binaryPayload;
                        payload.fragSize = regionLength;
                        payload.binary = binary;
                        payload.listener = this.listener;
                        message.obj = payload;
                        this.handler.sendMessage(message);
                    }

                    // With a fragment count of 3 the block ends after fragment index 2, and
                    // resetting receiving makes the next message open a new block; fragments are
                    // matched by index only, so the end event follows whichever message carries
                    // the last index.
                    if(this.receiving == 1 && header.getFragIndex() + 1 == this.expectedFragments && this.listener != null) {
                        Message message = this.handler.obtainMessage(4);
                        DataChannelReceiver.Payload payload1 = new DataChannelReceiver.Payload();
                        payload1.label = this.label;
                        payload1.listener = this.listener;
                        payload1.packetId = header.getPacketId();
                        message.obj = payload1;
                        this.handler.sendMessage(message);
                        this.receiving = 0;
                    }

                }
            }
        }
    }

    @Override
    public final void onStateChange() {
        this.state = this.dataChannel.state();
        if(this.listener != null) {
            this.listener.onChannelState(this.label, this.state);
        }
    }

    /**
     * Decodes the header at the buffer's position in its byte order: packetId as an 8-byte double,
     * then an int header type. Type 0 (master) adds the total size as a double, the data type, two
     * 256-byte padded fields for file name and MIME type when the data is binary, then fragment
     * count, index and size, giving 36 header bytes for text and 548 for binary. Type 1 (fragment)
     * adds only index and size, giving 20 bytes. Any other type, or a size outside 0..remaining,
     * returns null, and a buffer that runs out throws BufferUnderflowException.
     */
    private PacketHeader parseHeader(ByteBuffer dataBuffer) {
        PacketHeader header = new PacketHeader();

        header.setPacketId((long)dataBuffer.getDouble());
        header.setHeaderType(dataBuffer.getInt() & ~0);

        int headerType;
        String fullFileName;
        String fullMimeType;
        switch (header.getHeaderType()) {
            case 0:
                header.setTotalSize((long)dataBuffer.getDouble());
                int dataType = dataBuffer.getInt() & ~0;
                header.setDataType(dataType);
                if(dataType == 1) {
                    fullFileName = readPaddedChars(dataBuffer);
                    if(fullFileName.length() > 0) {
                        // Only a non-empty name is stored, with spaces removed; otherwise fileName
                        // stays null.
                        header.setFileName(fullFileName.replaceAll(" ", ""));
                    }

                    fullMimeType = readPaddedChars(dataBuffer);
                    if(fullMimeType.length() > 0) {
                        header.setMimeType(fullMimeType.replaceAll(" ", ""));
                    }
                }

                int fragCount = dataBuffer.getInt() & ~0;
                header.setFragCount(fragCount);
                int fragIndex = dataBuffer.getInt() & ~0;
                header.setFragIndex(fragIndex);
                int fragSize = dataBuffer.getInt() & ~0;
                if(fragSize < 0 || fragSize > dataBuffer.remaining()) {
                    return null;
                }
                header.setFragSize(fragSize);
                return header;
            case 1:
                headerType = dataBuffer.getInt() & ~0;
                header.setFragIndex(headerType);
                headerType = dataBuffer.getInt() & ~0;
                if(headerType < 0 || headerType > dataBuffer.remaining()) {
                    return null;
                }
                header.setFragSize(headerType);
                return header;
            default:
                return null;
        }
    }

    /**
     * Carries one event's data from onMessage to MessageHandler; fields that an event does not use
     * keep their defaults, such as packetId 0 on errors.
     */
    private static final class Payload {
        public Listener listener = null;
        public boolean binary = false;
        public Object payload = null;
        public long packetId = 0L;
        public int fragIndex = 0;
        public int fragSize = 0;
        public String label = "";
        public int errorCode = -1;
        public String errorMessage = null;

        private Payload() {
        }
    }

    /**
     * Receives the events; all but onChannelState arrive on the handler's thread in the order they
     * were posted, which is header, then fragments, then completion.
     */
    public interface Listener {
        void onBlockComplete(String label, long packetId);
        void onTextFragment(String label, long packetId, int fragIndex, int fragSize, String text);
        void onBinaryFragment(String label, long packetId, int fragIndex, int fragSize, byte[] data);
        void onError(String label, long packetId, int errorCode, String errorMessage);
        void onBlockHeader(String label, long packetId, BlockInfo blockInfo);
        void onChannelState(String label, DataChannel.State state);
    }
}
