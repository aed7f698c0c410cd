// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

import java.nio.ByteBuffer;

/** One end of a loopback channel; send() copies the bytes to the linked end, delivered on its connection's event thread. */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final PeerConnection owner;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    volatile DataChannel remote;
    private boolean closed;

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
        if (state != State.CONNECTING) {
            owner.post(new Runnable() {
                public void run() {
                    stateChanged();
                }
            });
        }
    }

    public void unregisterObserver() {
        observer = null;
    }

    /**
     * Always 0 in this stub, whereas WebRTC gives the number of bytes queued but not yet sent.
     */
    public long bufferedAmount() {
        return 0;
    }

    public boolean send(final Buffer buffer) {
        final DataChannel to = remote;
        if (state != State.OPEN || to == null) {
            return false;
        }
        ByteBuffer src = buffer.data.duplicate();
        final byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        owner.packetsSent.incrementAndGet();
        owner.bytesSent.addAndGet(bytes.length);
        return to.owner.post(new Runnable() {
            public void run() {
                to.owner.packetsReceived.incrementAndGet();
                to.owner.bytesReceived.addAndGet(bytes.length);
                Observer o = to.observer;
                if (o != null && to.state == State.OPEN) {
                    o.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
                }
            }
        });
    }

    public void dispose() {
        DataChannel other = remote;
        remote = null;
        close();
        if (other != null) {
            other.remote = null;
            other.close();
        }
    }

    private void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        setState(State.CLOSED);
    }

    void setState(final State newState) {
        if (!owner.post(new Runnable() {
            public void run() {
                state = newState;
                stateChanged();
            }
        })) {
            state = newState;
        }
    }

    private void stateChanged() {
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }
}
