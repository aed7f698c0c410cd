/*
 * Manages one connection to a remote peer, built with an environment, the peer id and an OFFER or
 * ANSWER role; the constructor copies the video and audio bitrates from the config. The usual
 * order is attachPeerFactory (or setLocalStream), setListener, then startConnection, which creates
 * the connection and, for OFFER, creates the offer. The ANSWER side waits for setRemoteSdp.
 * SdpHandler drives the later offer/answer steps from the create and set callbacks.
 * addRemoteCandidate and drainQueuedCandidates share queuedRemoteCandidates under queueLock.
 * dispose tears everything down on the UI thread.
 */
package com.weldano.playrtc.webrtc.peer;

import com.weldano.playrtc.PlayRTCEnvironment;
import com.weldano.playrtc.PlayRTCPeerFactory;
import com.weldano.playrtc.config.impl.PlayRTCBandWidthConfigImpl;
import com.weldano.playrtc.media.MediaManager;
import com.weldano.playrtc.datachannel.DataChannelSender;
import com.weldano.playrtc.util.android.ThreadUtils;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoCapturerAndroid;

/**
 * Wraps one PeerConnection to a single remote peer. It rewrites SDP bandwidth and codec lines,
 * queues remote candidates until the remote description is set, and forwards connection events to
 * a PeerListener, mostly on the UI thread.
 */
public class WebRTCPeer {

	//==========================================================================================
	// Static variable
	//==========================================================================================

	private static final String  TAG            = WebRTCPeer.class.getSimpleName();
	/**
	 * Shared by all sessions and written into the data section's b=AS line.
	 */
	private static int dataBandwidth = 1638400;

	//==========================================================================================
	// Internal variable
	//==========================================================================================

	private int     videoBandwidth    = 2500;
	/**
	 * Written as x-google-max-bitrate into fmtp lines that setCodecBitrate adds; the constructor
	 * always replaces these initial values with the configured ones.
	 */
	private int     maxVideoBitrate   = 2500;
	private int     audioBandwidth    = 35;
	/**
	 * With the default true, ISAC is moved to the front of the audio m-line and given
	 * maxaveragebitrate; when both video flags are true, VP9 wins over H264.
	 */
	private boolean preferIsac        = true;
	private boolean preferH264        = false;
	private boolean preferVp9        = false;

	/**
	 * Handed to every DataChannelSender this peer creates.
	 */
	private PlayRTCEnvironment environment       = null;

	private  MediaStream         localStream        = null;
	/**
	 * The munged SDP set in onCreateSuccess; sendLocalDescription reads it later.
	 */
	private  SessionDescription  localDescription   = null;
	private  PeerConnection      peerConnection     = null;
	/**
	 * DataChannelSender values keyed by channel label; written from the caller's thread in
	 * createPeerConnection and from the UI thread for remote channels.
	 */
	private  HashMap             dataChannels       = null;


	private  String              peerId             = null;
	private  PeerListener        listener           = null;

	/**
	 * Replaced by the constructor argument; it decides who creates the offer and how onSetSuccess
	 * branches.
	 */
	private  PeerType            peerType           = PeerType.OFFER;
	/**
	 * Null once drained. From then on candidates go straight to the connection.
	 */
	private  LinkedList          queuedRemoteCandidates = new LinkedList<IceCandidate>();
	/**
	 * Held by both addRemoteCandidate and drainQueuedCandidates, so the null check and the add or
	 * drain happen as one step.
	 */
	private  Object              queueLock          = new Object();


	private  IceConnectionState  iceConnectionState = IceConnectionState.NONE ;
	private  SignalingState      signalingState     = SignalingState.NONE;
	private  IceGatheringState   iceGatheringState  = IceGatheringState.NONE;

	private  boolean disposed   = false;

	//==========================================================================================
	// Helper object
	//==========================================================================================
	private SdpHandler                 sdpObserver            = new SdpHandler();
	/**
	 * Its fields keep the last mapped state per kind; the callbacks read the outer peerId and
	 * listener when they run.
	 */
	private PeerConnection.Observer    peerConnectionObserver = new PeerConnection.Observer() {
		
		private IceConnectionState  iceState           = IceConnectionState.NONE;
		private SignalingState      signalingState     = SignalingState.NONE;
		private IceGatheringState   iceGatheringState  = IceGatheringState.NONE;
		
		@Override
		public final void onAddStream(final MediaStream stream) {
			// Copied before posting, so the Runnable reports the id as it was when the stream
			// arrived.
			final String peerId = WebRTCPeer.this.peerId;
			PlayRTCLogger.debug(TAG, "pc.onAddStream..." + stream);

			// With no listener the remote stream is neither reported nor disposed.
			if (WebRTCPeer.this.listener != null) {
				ThreadUtils.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						WebRTCPeer.this.listener.onRemoteStream(peerId, stream);
					}
				});
			}
		}

		@Override
		public final void onDataChannel(final DataChannel channel) {
			// The label is both the map key and the name given to the wrapper.
			final String label = channel.label();

			PlayRTCLogger.debugTo((byte) 3, TAG, "PeerConnection.Observer onDataChannel label[%s]...", label);

			// Only channels with an unknown label are wrapped and reported. A label created
			// locally in createPeerConnection is not reported twice.
			if( WebRTCPeer.this.dataChannels.containsKey(label) == false) {
				ThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						// The wrapper is built and stored on the UI thread, so the listener
						// receives the same object that dataChannels holds.
						DataChannelSender channelSender =
								new DataChannelSender(WebRTCPeer.this.environment, WebRTCPeer.this.peerType, peerId,
										channel, label);

						WebRTCPeer.this.dataChannels.put(label, channelSender);

						if (WebRTCPeer.this.listener != null) {
							WebRTCPeer.this.listener.onDataChannel(peerId, channelSender);
						}
					}
				});
			}
		}

		@Override
		public final void onIceCandidate(final IceCandidate candidate) {
			// Outgoing candidates always use the sdpMid/sdpMLineIndex keys, which
			// addRemoteCandidate reads back.
			final JSONObject candidateJson = new JSONObject();
			// Each put has its own try; a JSONException is rethrown unchecked and ends the
			// callback before anything is sent.
			try{
				candidateJson.put("type", "candidate");
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			try{
				candidateJson.put("sdpMLineIndex", candidate.sdpMLineIndex);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			try{
				candidateJson.put("sdpMid", candidate.sdpMid);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			try{
				// The candidate line itself goes under "candidate", the key addRemoteCandidate
				// reads.
				candidateJson.put("candidate", candidate.sdp);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}

			// Without a listener the gathered candidate is dropped, not queued for later.
			if (WebRTCPeer.this.listener != null) {
				final String peerId = WebRTCPeer.this.peerId;

				ThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						WebRTCPeer.this.listener.onIceCandidate(peerId, candidateJson);
					}
				});
			}
		}

		@Override
		public final void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
			// State is only mapped while a listener is set, so iceState keeps its old value
			// otherwise.
			if(WebRTCPeer.this.listener != null) {
				
				// Any state not listed, including NEW, is reported as NEW.
				if ( state == PeerConnection.IceConnectionState.CLOSED) 
					iceState = IceConnectionState.CLOSED;
				else if (state == PeerConnection.IceConnectionState.DISCONNECTED)
					iceState = IceConnectionState.DISCONNECTED;
				else if (state == PeerConnection.IceConnectionState.FAILED)
					iceState = IceConnectionState.FAILED;
				else if (state ==  PeerConnection.IceConnectionState.COMPLETED)
					iceState = IceConnectionState.COMPLETED;
				else if (state ==  PeerConnection.IceConnectionState.CONNECTED)
					iceState = IceConnectionState.CONNECTED;
				else if (state ==  PeerConnection.IceConnectionState.CHECKING)
					iceState = IceConnectionState.CHECKING;
				else
					iceState = IceConnectionState.NEW;

				// The posted Runnable reads iceState when it runs, not when it was posted.
				ThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						WebRTCPeer.this.listener.onIceStateChanged(peerId, iceState );
					}
				});
			}
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
			// Only logged; the listener is not told.
			PlayRTCLogger.debug(TAG, "IceConnectionReceiving changed to " + receiving);
		}

		@Override
		public final void onIceGatheringChange(final PeerConnection.IceGatheringState state) {
			if(WebRTCPeer.this.listener != null) {
				final  String peerId = WebRTCPeer.this.peerId;
				// Falls back to NONE if a gathering state is not mapped below.
				iceGatheringState = IceGatheringState.NONE;
				if ( state == PeerConnection.IceGatheringState.NEW)
					iceGatheringState = IceGatheringState.NEW;
				if ( state == PeerConnection.IceGatheringState.GATHERING)
					iceGatheringState = IceGatheringState.GATHERING;
				if ( state == PeerConnection.IceGatheringState.COMPLETE)
					iceGatheringState = IceGatheringState.COMPLETE;
				// Captured into a final local so this posted call reports the value mapped for
				// this callback.
				final IceGatheringState newState = iceGatheringState;
				ThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						WebRTCPeer.this.listener.onIceGatheringChanged(peerId, newState );
					}
				});
			}
		}

		@Override
		public final void onRemoveStream(final MediaStream stream) {
		
			// peerId here is the outer field; the local copy is declared after this line.
			PlayRTCLogger.debugTo((byte) 3, TAG, "PeerConnection.Observer onRemoveStream  peerId[%s] [%s]", peerId, stream);
			final String peerId = WebRTCPeer.this.peerId;
			if (WebRTCPeer.this.listener != null) {

				ThreadUtils.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The stream is disposed before the listener is told, so the listener must
						// not use it afterwards.
						stream.dispose();							
						// peerId here is the local copy taken before posting.
						WebRTCPeer.this.listener.onRemoteStreamRemoved(peerId);
					}
				});
			}
		}

		// Left empty: no new offer is created here when the connection asks for renegotiation.
		@Override
		public void onRenegotiationNeeded() {
		}

		@Override
		public final void onSignalingChange(final PeerConnection.SignalingState state) {
			
			if (WebRTCPeer.this.listener != null) {
				// Read before the mapping, so the id matches the state being reported.
				final String id = WebRTCPeer.this.peerId;
				
				if ( state == PeerConnection.SignalingState.HAVE_LOCAL_OFFER)
					signalingState = SignalingState.HAVE_LOCAL_OFFER;
				else if ( state == PeerConnection.SignalingState.HAVE_LOCAL_PRANSWER)
					signalingState = SignalingState.HAVE_LOCAL_PRANSWER;
				else if ( state == PeerConnection.SignalingState.HAVE_REMOTE_OFFER)
					signalingState = SignalingState.HAVE_REMOTE_OFFER;
				else if ( state == PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER)
					signalingState = SignalingState.HAVE_REMOTE_PRANSWER;
				else if ( state == PeerConnection.SignalingState.CLOSED)
					signalingState = SignalingState.CLOSED;
				else 
					signalingState = SignalingState.STABLE;				
				// Unlike the other callbacks, this one is delivered on the calling thread, not
				// posted to the UI thread.
				WebRTCPeer.this.listener.onSignalingChanged(id, signalingState);
			}
		}
	};

	//==========================================================================================
	// Constructor
	//==========================================================================================


	public WebRTCPeer(PlayRTCEnvironment environment,  String peerId, PeerType peerType) {
		// getConfig().bandwidth must already be set, since it is read straight after.
		PlayRTCLogger.debugTo((byte) 3, TAG, "Constructor peerId[%s] peerType[%s]...", peerId, peerType);

		this.environment   = environment;
		this.peerId   = peerId;

		this.peerType = peerType;

		// Created here, so onDataChannel and dispose never find the map null.
		this.dataChannels  = new HashMap();


		// The cast requires the config's bandwidth object to be the Impl class. The maximum video
		// bitrate starts equal to the configured video bitrate.
		PlayRTCBandWidthConfigImpl bandwidth = (PlayRTCBandWidthConfigImpl)environment.getConfig().bandwidth;
		// For example, config video 1500 and audio 32 give b=AS:1500 and b=AS:32 in the SDP and
		// x-google-max-bitrate=1500 on new video fmtp lines.
		videoBandwidth = bandwidth.getVideoBitrateKbps();
		maxVideoBitrate = videoBandwidth;
		audioBandwidth = bandwidth.getAudioBitrateKbps();

	}

	//==========================================================================================
	// Internal Interface
	//==========================================================================================


	private String mungeSdp( String sdpDescription) {

		// Check if there is an existing bandwidth limit line we can replace,
		// otherwise add a new bandwidth limit line after the mediaType line.
		String rval = sdpDescription;
		// b=AS is in kbps and is added right after the section's a=mid line only when none sits
		// there already. String.replace inserts it after every matching a=mid line.
		if (rval.indexOf("a=mid:video\r\nb=AS:") == -1){
			// With the default 2500, "a=mid:video\r\n" becomes "a=mid:video\r\nb=AS:2500\r\n".
			rval = rval.replace("a=mid:video\r\n", "a=mid:video\r\nb=AS:" + videoBandwidth + "\r\n");
		}
		if (rval.indexOf("a=mid:audio\r\nb=AS:") == -1) {
			rval = rval.replace("a=mid:audio\r\n", "a=mid:audio\r\nb=AS:" + audioBandwidth + "\r\n");
		}
		// An existing "b=AS:30" anywhere is raised to dataBandwidth; otherwise the data section
		// gets its own line.
		if (rval.indexOf("b=AS:30\r\n") != -1) {
			// This replace reaches every b=AS:30 line in the whole SDP, not only the data
			// section's.
			rval = rval.replace("b=AS:30\r\n", "b=AS:" + dataBandwidth + "\r\n");
		} else {
			if (rval.indexOf("a=mid:data\r\nb=AS:") == -1) {
				// Only reached when no b=AS:30 line exists anywhere.
				rval = rval.replace("a=mid:data\r\n", "a=mid:data\r\nb=AS:" + dataBandwidth + "\r\n");
			}
		}

		// Order matters: bandwidth lines first, then payload reordering, then fmtp bitrates. The
		// same rewrite runs on local and remote SDP.
		String      newSdp       = rval;

		// Runs on every munge unless preferIsac is changed in code.
		if (preferIsac == true) {
			newSdp = preferCodec(newSdp, "ISAC", true);
		}
		// Only one video codec is moved; VP9 is checked first.
		if (preferVp9 == true) 
			newSdp = preferCodec(newSdp, "VP9", false);
		else if (preferH264 == true) 
			newSdp = preferCodec(newSdp, "H264", false);

		// The video start bitrate is fixed at 1000 kbps. The configured rate only caps new fmtp
		// lines through maxVideoBitrate.
		newSdp       = setCodecBitrate("VP8", true, newSdp, 1000);
		if (preferVp9 == true) 
			newSdp       = setCodecBitrate("VP9", true, newSdp, 1000);			
		if (preferH264 == true) 
			newSdp       = setCodecBitrate("H264", true, newSdp, 1000);
		
		// The audio bitrate goes only to ISAC, and only when it is positive.
		if (audioBandwidth > 0) {
			// For example, audioBandwidth 32 puts maxaveragebitrate=32000 on the ISAC fmtp line.
			if(preferIsac)
				newSdp       = setCodecBitrate("ISAC", false, newSdp, audioBandwidth);
		}
		return newSdp;
		
	}

	/**
	 * Moves the codec's payload type to the front of the m-line's format list. Example: with H264
	 * on 116, "m=video 9 UDP/TLS/RTP/SAVPF 100 101 116" becomes "m=video 9 UDP/TLS/RTP/SAVPF 116
	 * 100 101". Returns the input unchanged when the m-line or the rtpmap is missing.
	 */
	private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
		// Splitting on CRLF assumes the SDP uses CRLF line ends; with bare LF the whole text is
		// one line and no m-line is found.
		String[] lines     = sdpDescription.split("\r\n");
		int mLineIndex = -1;
		String codecRtpMap = null ;
		// Lines are split on CRLF, so the optional \r only tolerates a stray carriage return.
		String regex       = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
		String mediaDescription;

		if (isAudio) {
			mediaDescription = "m=audio ";
		} else {
			mediaDescription = "m=video ";
		}

		Pattern pattern = Pattern.compile(regex);
		// The scan stops once both the m-line and a matching rtpmap are known.
		for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
			if (lines[i].startsWith(mediaDescription)) {
				mLineIndex = i;
				continue;
			}

			Matcher matcher = pattern.matcher(lines[i]);
			if (matcher.matches()) {
				codecRtpMap = matcher.group(1);
				continue;
			}
		}

		if (mLineIndex == -1) {
			PlayRTCLogger.warn(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
			return sdpDescription;
		}

		if (codecRtpMap == null) {
			PlayRTCLogger.warn(TAG, "No rtpmap for " + codec);
			return sdpDescription;
		} 

		PlayRTCLogger.debug(TAG, "Found " + codec + " rtpmap " + codecRtpMap
						+ ", prefer at " + lines[mLineIndex]);
		// Split on single spaces, so part 0 is "m=audio" or "m=video", then port, protocol and the
		// payload list.
		String[] origLineParts = lines[mLineIndex].split(" ");

		//The format of mLine must be m=<media> <port> <proto> <fmt> ...
		if (origLineParts.length > 3) {
			StringBuilder newMLine = new StringBuilder();
			int           origPartIndex = 0;

			// Format is: m=<media> <port> <proto> <fmt> ...
			newMLine.append(origLineParts[origPartIndex++]).append(" ");
			newMLine.append(origLineParts[origPartIndex++]).append(" ");
			newMLine.append(origLineParts[origPartIndex++]).append(" ");

			newMLine.append(codecRtpMap);

			for (; origPartIndex < origLineParts.length; origPartIndex++) {
				// Dropping the matching entry keeps the payload from appearing twice after it is
				// moved to the front.
				if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
					newMLine.append(" ").append(origLineParts[origPartIndex]);
				}
			}
			lines[mLineIndex] = newMLine.toString();
			PlayRTCLogger.debug(TAG, "Change media description: " + lines[mLineIndex]);

		} else {
			PlayRTCLogger.error(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
		}

		// Trailing empty lines are dropped by split. The rebuilt SDP always ends in CRLF.
		StringBuilder newSdpDescription = new StringBuilder();
		// Rebuilds every line, changed or not, into one string.
		for (String line : lines) {
			newSdpDescription.append(line).append("\r\n");
		}
		return newSdpDescription.toString();
	}
	
	/**
	 * Adds a bitrate to the codec's fmtp line: x-google-start-bitrate in kbps for video,
	 * maxaveragebitrate in bits per second for audio. When no fmtp line exists, a new one is added
	 * after the rtpmap.
	 */
	private   String  setCodecBitrate( String codec, boolean isVideoCodec, String sdpDescription, int bitrateKbps ) {
    	boolean fmtpLineUpdated   = false;
		String line       = null;
    	String[] lines    = sdpDescription.split("\r\n");
    	int rtpmapIndex   = -1;
    	String rtpmapLine = null;
        String codecRtpMap = null ;
        // Same rtpmap pattern as preferCodec, so both find the same payload type for a codec.
        String regex       = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";

        // Only the first rtpmap for the codec is used. Its payload type selects the fmtp line to
        // extend.
        Pattern pattern = Pattern.compile(regex);
       
        // Stops at the first match, so a codec listed under several payload types only has its
        // first one changed.
        for( int i = 0; i < lines.length; i++ ) {
        	
			Matcher matcher = pattern.matcher(lines[i]);
			if (matcher.matches()) {
				rtpmapLine = lines[i].toString();
				codecRtpMap = matcher.group(1);
				rtpmapIndex = i;
				break;
			}
        }
        // No rtpmap returns the input as is, without the CRLF rebuild below.
        if( codecRtpMap == null) {
        	PlayRTCLogger.warn(TAG, "No rtpmap for " + codec + " codec");
        	
        	return sdpDescription;
        }

        PlayRTCLogger.debug(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + rtpmapLine);

        // The fmtp line must begin with a word=digits parameter; for example, "a=fmtp:103
        // maxptime=60" matches for payload 103.
        Pattern fmtpPattern = Pattern.compile("^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$");

        // Only the first matching fmtp line is extended; without one, a new fmtp line follows the rtpmap line.
        for (int t = 0; t < lines.length; t++ ) {
        	Matcher matcher = fmtpPattern.matcher(lines[t]);
			if (matcher.matches()) {
				PlayRTCLogger.debug(TAG, "Found " + codec + " " + lines[t]);
				
				if (isVideoCodec) {
					// A second munge of the same SDP appends the parameter again, since the match
					// does not look for an existing one.
					lines[t] += "; x-google-start-bitrate=" + bitrateKbps;
				} else {
					// kbps is turned into bits per second; for example, 32 becomes
					// maxaveragebitrate=32000.
					lines[t] += "; maxaveragebitrate="  + bitrateKbps * 1000;
				}
				
				PlayRTCLogger.debug(TAG, "Update remote SDP line: " + lines[t]);
				fmtpLineUpdated = true;
				break;
			}
        }

        StringBuilder newSdpDescription = new StringBuilder();
        // The output always ends with CRLF after the last line.
        for( int c = 0; c < lines.length; c++ ) {
			newSdpDescription.append(lines[c]).append("\r\n"); 
			// Reached only when no fmtp line was found. The new line goes right after the rtpmap,
			// e.g. "a=fmtp:100 x-google-start-bitrate=1000; x-google-min-bitrate=600;
			// x-google-max-bitrate=2500" with the default maximum.
			if( fmtpLineUpdated == false && c == rtpmapIndex ) {
				if (isVideoCodec) {
					line = "a=fmtp:" + codecRtpMap + " " + "x-google-start-bitrate=" + bitrateKbps + "; x-google-min-bitrate=" + 600 + "; x-google-max-bitrate=" + maxVideoBitrate;
				} else {
					line = "a=fmtp:" + codecRtpMap + " " + "maxaveragebitrate="  + bitrateKbps * 1000;
				}
				PlayRTCLogger.debug(TAG, "Add remote SDP line: " + line );
				newSdpDescription.append(line).append("\r\n");
			}
        }

		return newSdpDescription.toString();
	}	

	public static boolean isFlashOn( MediaManager mediaManager ) {
		// Reads the capturer from the MediaManager each time; none means no flash.
		VideoCapturerAndroid capturer = mediaManager.getVideoCapturer();
		
		if(capturer == null) {
			return false;
		}
		
		return capturer.isCameraFlashOn();
	}




	//==========================================================================================
	// External Interface
	//==========================================================================================
	
	public final String getPeerId() {
		return peerId;
	}
	
	/**
	 * ices goes straight to the factory along with the constraints and this instance's observer; a
	 * second call overwrites the peerConnection field.
	 */
	public final PeerConnection createPeerConnection(PeerConnectionFactory factory, LinkedList ices, boolean initializeData, boolean rtpDataChannel) {
		PlayRTCLogger.debugTo((byte) 3, TAG, "createPeerConnection peerId[%s]  peerType[%s]...", peerId, peerType);

		MediaConstraints constraints = new MediaConstraints();
		// DTLS-SRTP key agreement is mandatory. RtpDataChannels picks RTP or SCTP transport for
		// data channels.
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		constraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", String.valueOf(rtpDataChannel)));
		constraints.optional.add(	new MediaConstraints.KeyValuePair( "googImprovedWifiBwe", "true"));

		PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(ices);

		rtc.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
		rtc.bundlePolicy       = PeerConnection.BundlePolicy.MAXBUNDLE;
		rtc.rtcpMuxPolicy      = PeerConnection.RtcpMuxPolicy.REQUIRE;
		rtc.iceTransportsType  = PeerConnection.IceTransportsType.ALL;

		// From here the observer may call back on library threads, so dataChannels and listener
		// are already in place.
		this.peerConnection = factory.createPeerConnection(ices, constraints, this.peerConnectionObserver);

		// The local channel is registered and reported on the calling thread. Only a listener set
		// beforehand receives it.
		if (initializeData == true) {
			// Using the fixed label "datachannel" also makes onDataChannel skip a remote channel
			// with the same label.
			String label = "datachannel";

			PlayRTCLogger.debugTo((byte) 3, TAG, "createDataChannel[%s] rtpdata[%s]...", label, rtpDataChannel);
			// This constructor opens a new channel on the connection; the remote-side one in
			// onDataChannel wraps a channel that already exists.
			DataChannelSender channelSender = new DataChannelSender(this.environment, peerConnection, peerType, peerId, label, rtpDataChannel);
			dataChannels.put(label, channelSender);

			if ( this.listener != null) {
				this.listener.onDataChannel(peerId, channelSender);
			}

		}
		return peerConnection;
	}

	public final void setListener( PeerListener listener) {
		this.listener = listener;
	}

  	public final void switchCamera(MediaManager mediaManager) {
		// Read on the calling thread; the camera count is checked later on the UI thread.
		final VideoCapturerAndroid capturer 	= mediaManager.getVideoCapturer();

		if (capturer != null) {
			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					// With one camera or more than two, the request does nothing.
					int cameraCount = VideoCapturerAndroid.getDeviceCount();
					// Switches only when exactly two cameras are present.
					if (capturer != null && cameraCount == 2) {
						PlayRTCLogger.debugTo((byte) 2, TAG, "Switch camera");
						// No completion handler is passed, so the caller is not told when the
						// switch finishes.
						capturer.switchCamera(null);
					}
				}
			});
		}
	}

	/**
	 * Needs a connection from createPeerConnection; before that peerConnection is null and this
	 * throws.
	 */
	public final void updateIce( LinkedList ices, boolean rtpDataChannel ) {
		MediaConstraints constraints = new MediaConstraints();
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		constraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", String.valueOf(rtpDataChannel)));
		
		// Only DtlsSrtpKeyAgreement and RtpDataChannels are passed here; the googImprovedWifiBwe
		// option set at creation is not repeated.
		peerConnection.updateIce(ices, constraints);
	}


	/**
	 * Applies the given description as the remote SDP.
	 * @param description JSON holding "type" and "sdp"
	 */
	public final void setRemoteSdp(JSONObject description) {
		// Needs a connection from createPeerConnection, and for ANSWER a stream from
		// setLocalStream.
		PlayRTCLogger.debugTo((byte) 3, TAG, "registrationRemoteSdp peerId[%s] localStream[%s]...", peerId, localStream);
		
		try {
			// The answering side attaches its local stream before the offer is applied, so the
			// answer it creates carries local media.
			if(peerType == PeerType.ANSWER)
				peerConnection.addStream(localStream);

			String sdp  = description.getString("sdp");
			String type = description.getString("type");
			// The remote description passes through the same mungeSdp rewrite as the local one.
			String mungedSdp = mungeSdp(sdp);

			SessionDescription remoteSdp =
					new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), mungedSdp);
			
		
			// The result comes back to SdpHandler.onSetSuccess: on ANSWER it starts createAnswer,
			// on OFFER it drains queued candidates.
			peerConnection.setRemoteDescription(sdpObserver, remoteSdp);

			PlayRTCLogger.warn(TAG, "registrationRemoteSdp\n%s", mungedSdp);

		} catch (JSONException e) {
			// A missing "sdp" or "type" key leaves the remote description unset.
			e.printStackTrace();
		}
	}
	
	public final void setLocalStream(MediaStream localStream) {
		this.localStream = localStream;
	}

	public final boolean switchCameraFlash(MediaManager mediaManager, final boolean flashOn) {

		// Stays false when there is no capturer or the facing is not 0.
		boolean result = false;

		final VideoCapturerAndroid capturer = mediaManager.getVideoCapturer();

		if(capturer != null) {
			int cameraFacing = capturer.getCameraFacing();

			// Runs only when getCameraFacing() returns 0. True means the change was posted, not
			// that the flash changed.
			if (cameraFacing != -1 && cameraFacing == 0) {
				ThreadUtils.runOnUiThread(new Runnable() {
					public void run() {
						// The returned count is not used.
						VideoCapturerAndroid.getDeviceCount();
						capturer.switchCameraFlash(flashOn);
					}
				});

				result = true;
			}
		}
		return result;
	}

	public static boolean isPeerAvailable(PlayRTCPeerFactory factory) {
		// Both the factory and its PeerConnectionFactory have to exist before startConnection can
		// run.
		return factory != null && factory.getPeerConnectionFactory() != null;
	}

	/**
	 * Takes the factory's local stream for this peer.
	 */
	public final void attachPeerFactory(PlayRTCPeerFactory factory) {
		// Must run before startConnection, because createLocalDescription adds this stream.
		setLocalStream(factory.getLocalStream());
	}

	/**
	 * Creates the connection with the factory's ICE servers and starts the local description.
	 */
	public final void startConnection(PlayRTCPeerFactory factory, boolean dataEnable) {
		// The last argument is always false, so a data channel created here never asks for RTP
		// data channels; it is only created when dataEnable is true.
		createPeerConnection(factory.getPeerConnectionFactory(), factory.getIceServers(), dataEnable, false);
		// For OFFER this starts the chain ending in onLocalDescription; for ANSWER it only adds
		// the stream.
		createLocalDescription();
	}

	/**
	 * getStats holds nothing after its observer is called, so there is nothing to free.
	 */
	public final void releaseStats() {
	}

	public final boolean getStats(StatsObserver observer) {
		// False also when the connection rejects the request; the observer gets the report later,
		// not in this call.
		boolean result = false;
		
		// Returns false while there is no connection, including after dispose.
		if(peerConnection != null)
			result = peerConnection.getStats(observer, null);
		
		return result;
	}
	
	public final PeerType  getPeerType() {
		return this.peerType;
	}

	/**
	 * Adds a remote candidate, or queues it until the remote description is set.
	 * @param candidate JSON holding the candidate
	 */
	public final void addRemoteCandidate(JSONObject candidate) {
		PlayRTCLogger.debugTo((byte) 3, TAG, "registrationRemoteCandidate peerId[%s]..." , peerId );

		// Defaults used when keys are absent: sdpMid stays "", but the index and the candidate
		// line are required.
		String sdp         = "";
		int    sdpMLineIndex = 0;
		String sdpMid      = "";

		try{
			// A missing "candidate" key throws here and the whole candidate is dropped.
			sdp = candidate.getString("candidate");
		

			// Accepts either "id"/"label" or "sdpMid"/"sdpMLineIndex". The first pair wins when
			// both are present.
			if( candidate.has("id") ) 
				sdpMid = candidate.getString("id");
			else if ( candidate.has("sdpMid") )
				sdpMid = candidate.getString("sdpMid");

			// With neither index key, getInt throws and the candidate is dropped in the catch
			// below.
			if(candidate.has("label"))
				sdpMLineIndex = candidate.getInt("label");
			else
				sdpMLineIndex = candidate.getInt("sdpMLineIndex");
			
			// For example, {"id":"audio","label":0,"candidate":...} and
			// {"sdpMid":"audio","sdpMLineIndex":0,"candidate":...} give the same IceCandidate.
			IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);

			// The queue stays non-null until drainQueuedCandidates runs after the remote
			// description is applied. Until then candidates are held rather than added.
			synchronized (queueLock) {
				if (queuedRemoteCandidates != null) {
					PlayRTCLogger.debugTo((byte) 2, TAG, "queuedRemoteCandidates append-candidate count[%d]", queuedRemoteCandidates.size() + 1 );
					queuedRemoteCandidates.add(iceCandidate);
				} else {
					PlayRTCLogger.debug(TAG, "pc.addIceCandidate...");
					// Needs a connection; once the queue is null, a call before
					// createPeerConnection cannot be reached through the normal order.
					peerConnection.addIceCandidate(iceCandidate);
				}
			}

		}
		catch(JSONException e1){
			e1.printStackTrace();
		}
	}

	
	public final void dispose() {
		// Posted to the UI thread, so calls made between return and the Runnable still see the
		// live connection.
		PlayRTCLogger.debug(TAG, "dispose...");
		
		// Teardown runs on the UI thread. The listener, if set, gets CLOSED first and is then
		// cleared, so callbacks that check it for null stop reporting. Every data channel is closed.
		ThreadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (WebRTCPeer.this.listener != null)
					WebRTCPeer.this.listener.onIceStateChanged(peerId, IceConnectionState.CLOSED );
				WebRTCPeer.this.listener = null;

				String entry = null;
				Iterator it = WebRTCPeer.this.dataChannels.keySet().iterator();
				while (it.hasNext()) {
					entry = (String)it.next();

					PlayRTCLogger.debugTo((byte) 3, TAG, "dc.dispos[%s]...", entry);
					DataChannelSender channel = (DataChannelSender)WebRTCPeer.this.dataChannels.get(entry);
					// Entries are removed through the iterator before close, so the map is empty
					// at the end.
					it.remove();
					channel.close();
				}

				if( WebRTCPeer.this.peerConnection != null) {
					PlayRTCLogger.debugTo((byte) 3, TAG, "pc[%s].dispose...", peerId);
					
					WebRTCPeer.this.iceConnectionState = IceConnectionState.CLOSED;
					// With the connection null afterwards, getStats returns false and later SDP
					// callbacks find no observer.
					WebRTCPeer.this.peerConnection.dispose();
					WebRTCPeer.this.peerConnection = null;
					WebRTCPeer.this.localStream    = null;
					// onCreateSuccess checks this before calling setLocalDescription, so a late
					// offer or answer is not applied.
					WebRTCPeer.this.sdpObserver    = null;
				}			
			}			
		});

	}

	/**
	 * Only the offering side creates an offer here. The answering side waits for setRemoteSdp.
	 */
	public final void createLocalDescription() {
		PlayRTCLogger.debugTo((byte) 3, TAG, "createLocaleDescription peerId[%s] peerType[%s]...", peerId, peerType);

		// Adds localStream on both roles; setLocalStream or attachPeerFactory has to have run
		// first.
		peerConnection.addStream(localStream);

		MediaConstraints constraints = new MediaConstraints();
		// Asks for remote audio and video even when the local stream has none.
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

		if (peerType == PeerType.OFFER)
			peerConnection.createOffer(sdpObserver, constraints);
	}
	
	/**
	 * One instance serves every create and set callback of this connection; the branch in
	 * onSetSuccess depends on which descriptions already exist.
	 */
	private final class SdpHandler implements SdpObserver {

		/**
		 * Sends localDescription, the munged copy, as JSON {type, sdp} on the UI thread.
		 */
		private void sendLocalDescription() {

			final JSONObject json = new JSONObject();
			try{
				json.put("type", localDescription.type.canonicalForm() );
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			try{
				json.put("sdp", localDescription.description);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}

			// type is taken separately so the listener gets "offer" or "answer" without parsing
			// the JSON.
			final String type   = localDescription.type.canonicalForm();
			final String peerId = WebRTCPeer.this.peerId;
			
			PlayRTCLogger.debug(TAG, "SDPObserver sendLocalDescription...");

			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					WebRTCPeer.this.listener.onLocalDescription(peerId, type, json);
				}
			});
		}


		/**
		 * One-shot: after this runs the queue is null even when it was empty, so
		 * addRemoteCandidate passes every later candidate straight to the connection. The lock
		 * keeps a candidate from landing in a queue that was already drained.
		 */
		private void drainQueuedCandidates() {
			
			synchronized (queueLock) {
				// An empty queue is set to null as well, so later candidates skip queueing.
				if (queuedRemoteCandidates == null || queuedRemoteCandidates.isEmpty() == true) {
					queuedRemoteCandidates = null;
					return;
				}
	
				// Queued candidates go in arrival order.
				for (IceCandidate candidate : (LinkedList<IceCandidate>)queuedRemoteCandidates) {
					peerConnection.addIceCandidate(candidate);
				}
	
				queuedRemoteCandidates = null;
			}
	

		}

		//==========================================================================================
		// Public function 
		//==========================================================================================

		/**
		 * Called on success of Create{Offer,Answer}().
		 */
		@Override
		public final void onCreateSuccess(SessionDescription originalSdp) {
			PlayRTCLogger.debugTo((byte) 3, TAG, "SDPObserver onCreateSuccess peerId[%s]...", peerId);
			
			// Local SDP is rewritten before it is applied and sent, so the peer sees the same
			// bandwidth and codec lines.
			String newSdp = mungeSdp(originalSdp.description);
			// Only the SDP text changes; the offer or answer type is kept.
			final SessionDescription newDescription = new SessionDescription(originalSdp.type, newSdp);

			// Stored before setLocalDescription, since sendLocalDescription reads it later from
			// onSetSuccess.
			localDescription = newDescription;
			ThreadUtils.runOnUiThread(new Runnable() {
				public void run() {
					// The observer is cleared once the session is disposed.
					if(WebRTCPeer.this.sdpObserver != null) {
						// Passing the same observer makes the result arrive at onSetSuccess again.
						peerConnection.setLocalDescription(WebRTCPeer.this.sdpObserver, newDescription);
					}
				}
			});
		}

		@Override
		public final void onCreateFailure(String error) {
			PlayRTCLogger.error(TAG, "SDPObserver onCreateFailure[%s]...", error);

			if (WebRTCPeer.this.listener != null) {
				// Code 2 marks a create failure, 3 a set failure; this callback runs on the
				// library's thread, not the UI thread.
				WebRTCPeer.this.listener.onError(peerId, 2, error);
			}
		}

		/**
		 * Called on success of Set{Local,Remote}Description().
		 */
		@Override
		public final void onSetSuccess() {
			// The same observer sees both set calls. OFFER: with no remote description yet this is
			// the local offer, so send it; otherwise the answer was applied, so queued candidates
			// can go in. ANSWER: with no local description the remote offer was applied, so create
			// the answer; otherwise send the answer, then drain.
			PlayRTCLogger.debug(TAG, "SDPObserver onSetSuccess...");
			
			// OFFER trace: createOffer, onCreateSuccess, setLocalDescription, onSetSuccess with no
			// remote description sends the offer; a later setRemoteSdp(answer) leads to
			// onSetSuccess with a remote description, which drains the candidates.
			if ( peerType == PeerType.OFFER) {
				PlayRTCLogger.debug(TAG, "peerType[OFFER]...");
				
				if ( peerConnection.getRemoteDescription() != null ) {
					String type = WebRTCPeer.this.peerConnection.getRemoteDescription().type.canonicalForm();
					PlayRTCLogger.debugTo((byte) 3, TAG, "Has Remote SDP[%s]...", type);
					drainQueuedCandidates();
				} else {
					final String type = WebRTCPeer.this.peerConnection.getLocalDescription().type.canonicalForm();
					PlayRTCLogger.debugTo((byte) 3, TAG, "sendLocalDescription SDP[%s]...",  type);
					// Without a listener the offer is not sent and the connection waits.
					if (WebRTCPeer.this.listener != null) {
						sendLocalDescription();
					}
				}
			} else {

				PlayRTCLogger.debug(TAG, "peerType[ANSWER]...");

				// ANSWER trace: setRemoteSdp(offer), onSetSuccess with no local description calls
				// createAnswer, then onCreateSuccess, setLocalDescription, and onSetSuccess again
				// with a local description, which sends the answer and drains.
				if (peerConnection.getLocalDescription() == null) {
					MediaConstraints constraints = new MediaConstraints();
					constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
					constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
					PlayRTCLogger.debug(TAG, "pc.createAnswer...");
					// This handler is passed as the observer, so the answer also goes through
					// mungeSdp in onCreateSuccess.
					peerConnection.createAnswer(this, constraints);
				} else {
					PlayRTCLogger.debug(TAG, "sendLocalDescription SDP[answer]...");
					sendLocalDescription();
					// Draining after sending the answer is what lets candidates that arrived early
					// reach the connection.
					drainQueuedCandidates();
				}
			}
		}


		@Override
		public final void onSetFailure(String error) {
			PlayRTCLogger.debugTo((byte) 3, TAG, "SDPObserver onSetFailure[%s]...", error);
			
			if(WebRTCPeer.this.listener != null )
				WebRTCPeer.this.listener.onError(peerId, 3, error);
		}

	}

	//==========================================================================================
	// Public Interface (Enumaration )
	//==========================================================================================


	public enum PeerType {
		/**
		 * OFFER creates the offer in createLocalDescription; ANSWER only answers after
		 * setRemoteSdp.
		 */
		OFFER,
		ANSWER,
	}

	/**
	 * NONE means no state has been reported yet. The other values mirror the PeerConnection
	 * states.
	 */
	public enum IceConnectionState {
		NONE,
		NEW,
		CHECKING,
		CONNECTED,
		COMPLETED,
		FAILED,
		DISCONNECTED,
		CLOSED
	}

	/**
	 * NONE is the fallback when the mapping in onIceGatheringChange finds no match.
	 */
	public enum IceGatheringState {
		NONE,  
		NEW,
		GATHERING,
		COMPLETE
	}

	/**
	 * NONE is never reported by the observer, which maps any unlisted state to STABLE.
	 */
	public enum SignalingState {
		NONE,
		STABLE,
		HAVE_LOCAL_OFFER,
		HAVE_LOCAL_PRANSWER,
		HAVE_REMOTE_OFFER,
		HAVE_REMOTE_PRANSWER,
		CLOSED
	}

	/**
	 * Most callbacks arrive on the UI thread. onDataChannel from createPeerConnection,
	 * onSignalingChanged and onError arrive on the calling thread.
	 */
	public interface PeerListener {
		/**
		 * type is "offer" or "answer"; sdp holds the same type plus the munged SDP text.
		 */
		public abstract void onLocalDescription(String peerId, String type, JSONObject sdp);

		public abstract void onRemoteStream(String peerId, MediaStream remoteStream);
		public abstract void onRemoteStreamRemoved(String peerId);
		public abstract void onDataChannel(String peerId, DataChannelSender dc);

		/**
		 * The JSON holds type, sdpMLineIndex, sdpMid and candidate, which the remote side's
		 * addRemoteCandidate accepts.
		 */
		public abstract void onIceCandidate(String peerId, JSONObject candidate);
		public abstract void onIceStateChanged(String peerId, IceConnectionState iceConnectionState);
		public abstract void onIceGatheringChanged(String peerId, IceGatheringState iceGatheringState);
		public abstract void onSignalingChanged(String peerId, SignalingState signalingState);

		/**
		 * errorCode is 2 when creating a description failed and 3 when setting one failed.
		 */
		public abstract void onError(String peerId, int errorCode, String errorDescription);

	}
	
}
