// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loopback connection. Its SDP names it by id (o= line). Once it holds both descriptions it gathers one host
 * candidate; it connects to the connection named by its remote description when that one names it back and each
 * side was given the other's candidate through addIceCandidate. Callbacks run in order on one thread per connection.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum IceTransportsType { ALL }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public IceTransportsType iceTransportsType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final Object LOCK = new Object();
    private static final Map<Long, PeerConnection> REGISTRY = new ConcurrentHashMap<Long, PeerConnection>();
    private static final AtomicLong NEXT_ID = new AtomicLong((System.currentTimeMillis() % 100000000L) * 1000L);

    final long id = NEXT_ID.incrementAndGet();
    final AtomicLong packetsSent = new AtomicLong();
    final AtomicLong bytesSent = new AtomicLong();
    final AtomicLong packetsReceived = new AtomicLong();
    final AtomicLong bytesReceived = new AtomicLong();
    private final Observer observer;
    private final ExecutorService events = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "webrtc-standin-" + id);
            t.setDaemon(true);
            return t;
        }
    });
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final Map<String, DataChannel> channels = new LinkedHashMap<String, DataChannel>();
    private final Set<String> remoteCandidates = new HashSet<String>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceCandidate localCandidate;
    private PeerConnection peer;
    private volatile long pairedAt;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        REGISTRY.put(id, this);
    }

    boolean post(Runnable task) {
        try {
            events.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /**
     * The init settings (ordered, retransmits, id) are ignored here, unlike WebRTC. A second
     * channel with the same label replaces the first in the label map. No onRenegotiationNeeded is
     * fired.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        synchronized (LOCK) {
            DataChannel channel = new DataChannel(this, label);
            channels.put(label, channel);
            if (peer != null) {
                linkChannels(this, peer);
            }
            return channel;
        }
    }

    /**
     * Unlike WebRTC, this never fires onRenegotiationNeeded; it only records the stream for the
     * next offer or answer.
     */
    public boolean addStream(MediaStream stream) {
        synchronized (LOCK) {
            if (stream != null && !localStreams.contains(stream)) {
                localStreams.add(stream);
            }
            return stream != null;
        }
    }

    /**
     * Both arguments are ignored in this stub; WebRTC applies the new ICE servers and constraints.
     */
    public boolean updateIce(List<IceServer> iceServers, MediaConstraints constraints) {
        return !closed;
    }

    /**
     * Constraints are ignored here; the offer holds only what buildSdp derives from the local
     * streams and channels.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    /**
     * An answer fails here only when no remote description is set; WebRTC checks the signaling
     * state, so it also refuses to answer a remote answer.
     */
    private void create(final SdpObserver sdpObserver, final SessionDescription.Type type) {
        final String sdp = buildSdp();
        final boolean ok = type == SessionDescription.Type.OFFER || getRemoteDescription() != null;
        post(new Runnable() {
            public void run() {
                if (ok) {
                    sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
                } else {
                    sdpObserver.onCreateFailure("no remote offer to answer");
                }
            }
        });
    }

    private String buildSdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(id).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        StringBuilder audio = new StringBuilder();
        StringBuilder video = new StringBuilder();
        synchronized (LOCK) {
            for (MediaStream s : localStreams) {
                for (AudioTrack t : s.audioTracks) {
                    audio.append("a=msid:").append(s.label).append(' ').append(t.id).append("\r\n");
                }
                for (VideoTrack t : s.videoTracks) {
                    video.append("a=msid:").append(s.label).append(' ').append(t.id).append("\r\n");
                }
            }
            if (audio.length() > 0) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\n").append(audio);
            }
            if (video.length() > 0) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\n").append(video);
            }
            if (!channels.isEmpty()) {
                sdp.append("m=application 9 DTLS/SCTP 5000\r\nc=IN IP4 0.0.0.0\r\na=mid:data\r\n");
            }
        }
        return sdp.toString();
    }

    /**
     * Never fails in this stub: the SDP is not checked and onSetFailure is never called, while
     * WebRTC rejects malformed or out-of-order descriptions.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        synchronized (LOCK) {
            localDescription = sdp;
        }
        post(new Runnable() {
            public void run() {
                observer.onSignalingChange(signalingState(sdp.type, "LOCAL"));
                sdpObserver.onSetSuccess();
            }
        });
        gather();
    }

    /**
     * Calls onAddStream for every msid stream in the SDP on each call, including streams announced
     * before, and never calls onRemoveStream; WebRTC reports only the streams that were added or
     * removed.
     */
    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        synchronized (LOCK) {
            remoteDescription = sdp;
        }
        final List<MediaStream> streams = remoteStreams(sdp.description);
        post(new Runnable() {
            public void run() {
                observer.onSignalingChange(signalingState(sdp.type, "REMOTE"));
                for (MediaStream stream : streams) {
                    observer.onAddStream(stream);
                }
                sdpObserver.onSetSuccess();
            }
        });
        gather();
    }

    private static SignalingState signalingState(SessionDescription.Type type, String side) {
        return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                : SignalingState.valueOf("HAVE_" + side + "_" + type.name());
    }

    private static List<MediaStream> remoteStreams(String sdp) {
        Map<String, MediaStream> streams = new LinkedHashMap<String, MediaStream>();
        String kind = "";
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=msid:")) {
                String[] part = line.substring(7).split(" ");
                if (part.length < 2) {
                    continue;
                }
                MediaStream stream = streams.get(part[0]);
                if (stream == null) {
                    stream = new MediaStream(part[0]);
                    streams.put(part[0], stream);
                }
                if (kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(part[1]));
                } else if (kind.equals("video")) {
                    stream.addTrack(new VideoTrack(part[1]));
                }
            }
        }
        return new ArrayList<MediaStream>(streams.values());
    }

    private static long idOf(SessionDescription sdp) {
        if (sdp != null) {
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("o=")) {
                    try {
                        return Long.parseLong(line.split(" ")[1]);
                    } catch (RuntimeException e) {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gathers one loopback host candidate only and ignores the ICE servers, whereas WebRTC gathers
     * from local interfaces and from STUN or TURN servers.
     */
    private void gather() {
        final IceCandidate candidate;
        synchronized (LOCK) {
            if (closed || localCandidate != null || localDescription == null || remoteDescription == null) {
                return;
            }
            String mid = "data";
            for (String line : localDescription.description.split("\r\n")) {
                if (line.startsWith("a=mid:")) {
                    mid = line.substring(6);
                    break;
                }
            }
            localCandidate = candidate = new IceCandidate(mid, 0, "candidate:" + id + " 1 udp 2122260223 127.0.0.1 "
                    + (10000 + id % 50000) + " typ host generation 0");
        }
        post(new Runnable() {
            public void run() {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(candidate);
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        });
        tryPair();
    }

    /**
     * The candidate is neither parsed nor checked here; only its sdp string is kept, so false
     * comes only after dispose. WebRTC also returns false for a candidate it cannot apply.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (LOCK) {
            if (closed) {
                return false;
            }
            remoteCandidates.add(candidate.sdp);
        }
        tryPair();
        return true;
    }

    private void tryPair() {
        synchronized (LOCK) {
            PeerConnection other = REGISTRY.get(idOf(remoteDescription));
            if (closed || peer != null || localCandidate == null || other == null || other.peer != null
                    || other.localCandidate == null || idOf(other.remoteDescription) != id
                    || !remoteCandidates.contains(other.localCandidate.sdp)
                    || !other.remoteCandidates.contains(localCandidate.sdp)) {
                return;
            }
            peer = other;
            other.peer = this;
            pairedAt = other.pairedAt = System.nanoTime();
            connected();
            other.connected();
            linkChannels(this, other);
            linkChannels(other, this);
        }
    }

    private void connected() {
        post(new Runnable() {
            public void run() {
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            }
        });
    }

    private static void linkChannels(PeerConnection from, final PeerConnection to) {
        for (Map.Entry<String, DataChannel> entry : from.channels.entrySet()) {
            DataChannel mine = entry.getValue();
            if (mine.remote != null) {
                continue;
            }
            DataChannel theirs = to.channels.get(entry.getKey());
            if (theirs == null || theirs.remote != null) {
                final DataChannel created = theirs = new DataChannel(to, entry.getKey());
                to.channels.put(entry.getKey(), created);
                to.post(new Runnable() {
                    public void run() {
                        to.observer.onDataChannel(created);
                    }
                });
            }
            mine.remote = theirs;
            theirs.remote = mine;
            mine.setState(DataChannel.State.OPEN);
            theirs.setState(DataChannel.State.OPEN);
        }
    }

    public SessionDescription getLocalDescription() {
        synchronized (LOCK) {
            return localDescription;
        }
    }

    public SessionDescription getRemoteDescription() {
        synchronized (LOCK) {
            return remoteDescription;
        }
    }

    /**
     * The track argument is ignored. Unlike WebRTC's measured values, the reports hold fixed ids
     * and a packetsLost of 0. googRtt is a round trip through both event threads; without a peer
     * the pair report is left out. The bandwidths are bytes over the time since pairing.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        final PeerConnection other;
        synchronized (LOCK) {
            if (closed) {
                return false;
            }
            other = peer;
        }
        final long start = System.nanoTime();
        boolean pinged = other != null && other.post(new Runnable() {
            public void run() {
                post(new Runnable() {
                    public void run() {
                        statsObserver.onComplete(report((System.nanoTime() - start + 999999) / 1000000));
                    }
                });
            }
        });
        if (!pinged) {
            post(new Runnable() {
                public void run() {
                    statsObserver.onComplete(report(-1));
                }
            });
        }
        return true;
    }

    private StatsReport[] report(long rttMs) {
        double now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<StatsReport>();
        if (rttMs >= 0) {
            reports.add(new StatsReport("Conn-data-1-0", "googCandidatePair", now, values(
                    "googActiveConnection", "true", "googLocalCandidateType", "local",
                    "googRemoteCandidateType", "local", "googRtt", rttMs,
                    "bytesSent", bytesSent, "bytesReceived", bytesReceived)));
        }
        String ssrc = "ssrc_" + (id & 0x7fffffffL);
        reports.add(new StatsReport(ssrc + "_send", "ssrc", now, values(
                "packetsSent", packetsSent, "bytesSent", bytesSent, "packetsLost", 0)));
        reports.add(new StatsReport(ssrc + "_recv", "ssrc", now, values(
                "packetsReceived", packetsReceived, "bytesReceived", bytesReceived, "packetsLost", 0)));
        long ms = pairedAt == 0 ? 0 : Math.max(1, (System.nanoTime() - pairedAt) / 1000000);
        reports.add(new StatsReport("bweforvideo", "VideoBwe", now, values(
                "googAvailableSendBandwidth", ms == 0 ? 0 : Math.min(Integer.MAX_VALUE, bytesSent.get() * 8000 / ms),
                "googAvailableReceiveBandwidth", ms == 0 ? 0 : Math.min(Integer.MAX_VALUE, bytesReceived.get() * 8000 / ms))));
        return reports.toArray(new StatsReport[0]);
    }

    private static StatsReport.Value[] values(Object... nameValue) {
        StatsReport.Value[] values = new StatsReport.Value[nameValue.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value((String) nameValue[2 * i], String.valueOf(nameValue[2 * i + 1]));
        }
        return values;
    }

    public void dispose() {
        List<DataChannel> open;
        synchronized (LOCK) {
            if (closed) {
                return;
            }
            closed = true;
            REGISTRY.remove(id);
            open = new ArrayList<DataChannel>(channels.values());
        }
        for (DataChannel channel : open) {
            channel.dispose();
        }
        post(new Runnable() {
            public void run() {
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
                observer.onSignalingChange(SignalingState.CLOSED);
            }
        });
        events.shutdown();
    }
}
