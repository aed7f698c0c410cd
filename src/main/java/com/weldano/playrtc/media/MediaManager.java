package com.weldano.playrtc.media;

import android.content.Context;
import android.hardware.Camera;
import android.widget.Toast;

import com.weldano.playrtc.PlayRTC.PlayRTCAudioType;
import com.weldano.playrtc.PlayRTCEnvironment;
import com.weldano.playrtc.config.impl.PlayRTCAudioConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer.PeerType;
import com.weldano.playrtc.util.android.ThreadUtils;
import com.weldano.playrtc.util.logging.PlayRTCLogger;

import java.util.LinkedList;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaConstraints.KeyValuePair;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoCapturerAndroid.CaptureFormat;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 로컬의 미디어 제어를 위한 클래스
 * 
 */
public class MediaManager {
	
	/** media factory 초기화 여부 플래그 */
	protected static boolean initialized = false;
	
	/** ice 서버 설정 정보를 담고 있는 리스트 */
	LinkedList iceServers = null;
	
	/** media factory 클래스 */
	protected PeerConnectionFactory factory = null;
	
	/** audio / video 활성화 여부 플래그 */
	private boolean audioEnabled = true;
	/**
	 * Both default to true and are read when CreateStreamTask runs, not when createLocalStream is
	 * called.
	 */
	private boolean videoEnabled = true;
	
	/** 운영 클래스 playrtc 전역 환경 설정 클래스 */
	private PlayRTCEnvironment environment = null;
	
	/** video capturer */
	protected VideoCapturerAndroid videoCapturer = null;

	/** video source */
	protected VideoSource videoSource = null;
	
	/** audio source */
	protected AudioSource audioSource = null;

	/** local stream */
	protected MediaStream localStream = null;
	
	/** video source 를 중지한 적이 있는지 여부 (restartVideo 에서 확인) */
	protected boolean videoStopped = false;
	
	/** local stream 처리에 대한 리스너 */
	protected Listener listener = null;
	
	/** audio 재생 path 설정값 */
	private PlayRTCAudioType audioType = PlayRTCAudioType.AudioNone;  
	
	/** 로그용 tag */
	static final String TAG = MediaManager.class.getSimpleName();
	
	/** 카메라가 지원하는 format 이 없는 경우의 error 코드 */
	private static final int MSG_ERROR_NOT_FOUND_SUPPORT_VIDEO_FORMAT = 3;
	
	/**
	 * 생성자 함수
	 */
	public MediaManager(PlayRTCEnvironment environment) {
		this.environment = environment;
		// Each manager owns its factory; dispose releases it and nothing here creates it again.
		this.factory = new PeerConnectionFactory();
	}

	/**
	 * constraints values marking
	 */
    private static void addConstraint(MediaConstraints constraints, String type, String key, String value) {
    	// Types other than "mandatory" or "optional", and null values, are ignored without error.
    	if (type.equals("mandatory")) {
    		if (value != null) {
    			constraints.mandatory.add(new KeyValuePair(key, value));
    		}
    	} else if (type.equals("optional") && value != null) {
			constraints.optional.add(new KeyValuePair(key, value));
    	}
    }
	
	/**
	 * playrtc media factory 초기화 함수.
	 */
	public static boolean initialize(Context context) {
		
		// The flag is static, so setup runs once per process; a false result stays false and the
		// next call tries again.
		if( MediaManager.initialized == false ) {
			MediaManager.initialized = PeerConnectionFactory.initializeAndroidGlobals(
				context,
				true,
				true,
				true,
				VideoRendererGui.getEGLContext());
		}
		
		PlayRTCLogger.debugTo((byte) 3, TAG, "initializeAndroidGlobals AcousticEchoCanceler[%s] [%s]", new Object[]{"false", "" + MediaManager.initialized});
		
		return MediaManager.initialized;
	}
	
	/**
	 * 미디어 처리를 위한 퍼스트 클래스 생성하는 함수
	 */
	public final WebRTCPeer createPeerSession(String peerId, PeerType peerType) {
		/** WebRTCPeer 클래스에 대한 인스턴스 생성 */
		return new WebRTCPeer(this.environment, peerId, peerType);
	}
	
	/**
	 * 오디오 타입 지정하는 함수
	 * @param pathType
	 */
	public final void setAudioType(PlayRTCAudioType pathType) {
		
		this.audioType = pathType;
		// Before a source exists the type is only stored; CreateStreamTask applies it when it
		// creates the audio source.
		if( this.audioSource == null ) {
			return;
		}
		
		// The path is passed as the enum ordinal, so reordering PlayRTCAudioType constants changes
		// which path is selected.
		this.audioSource.setCurrentAudioPath( pathType.ordinal() );
	}

	/**
	 * ice서버 정보 목록을 설정하는 함수
	 * @param iceServers ice 서버 목록
	 */
	public final void setIceServers(LinkedList iceServers) {
		// The previous list is cleared before being replaced, so a caller still holding it sees it
		// emptied. The list already stored is kept as it is.
		if (this.iceServers != null && this.iceServers != iceServers) {
			this.iceServers.clear();
		}
		this.iceServers = iceServers;
	}
	
	/**
	 * local media enable 여부를 설정하는 함수. createLocalStream 호출 전에 설정해야 함.
	 */
	public final void setMediaEnabled(boolean video, boolean audio) {
		this.videoEnabled = video;
		this.audioEnabled = audio;
	}
	
	/**
	 * localMediaStream 생성하는 함수
	 */
	public final boolean createLocalStream(Listener listener, String capturerDevice) {
		// Always returns true; creation happens later on the UI thread and failures arrive through
		// Listener.onMediaError.
		boolean retValue = true;
		
		PlayRTCLogger.debug(TAG, "createLocalMediaStream...");
		
		// Returns early only once the task has set localStream; a call before the task runs posts
		// another task, which then finds the stream made and does nothing.
		if (this.localStream != null) {
			return true;
		}
		
		// A null listener keeps the one from an earlier call.
		if (listener != null)
			this.listener = listener;

		/** 비동기식으로 생성함 */
		synchronized (this) {
			// The lock covers only posting the task; the task itself runs without it.
			ThreadUtils.runOnUiThread(new CreateStreamTask(capturerDevice));
		}
		return retValue;
	}
	
	/**
	 * video를 다시 시작하고자 할때 호출하는 함수
	 */
	public final void restartVideo() {
		PlayRTCLogger.debug(TAG, "restartVideoSource...");
		// Only restarts a source that stopVideo has stopped; stopVideo is what sets videoStopped.
		if( ( this.videoSource != null ) && ( this.videoStopped == true ) ) {
			this.videoSource.restart();
		}
	}
	
	/**
	 * video를 중지하고자 할때 호출하는 함수
	 */
	public final void stopVideo() {
		PlayRTCLogger.debug(TAG, "stopVideoSource...");
		if( this.videoSource != null ) {
			this.videoSource.stop();
			this.videoStopped = true;
		}
	}
	
	
	/**
	 * Ice 서버 정보를 추가하는 함수
	 * @param iceServers ice 서버 목록
	 */
	public final void addIceServers(LinkedList iceServers) {
		// With no current list the given list is used as is, so later additions go into the
		// caller's list.
		if (this.iceServers == null) {
			this.iceServers = iceServers;
		}
		else {
			if( iceServers == null)
				return;
			
			int size = iceServers.size();
			for (int i = 0; i < size; i++) {
				IceServerConfig iceServer = (IceServerConfig) iceServers.get(i);
				if (this.iceServers == null) {
					this.iceServers = new LinkedList();
				}
				this.iceServers.add(iceServer);
			}
		}
	}
	
	/**
	 * 로컬 비디오 캡처러 정보를 가져오는 함수
	 * @return videoCapturer 로컬 비디오 캡처러
	 */
	public final VideoCapturerAndroid getVideoCapturer() {
		return this.videoCapturer;
	}

	/**
	 * local media stream 정보를 가져오는 함수
	 * @return media stream 객체 반환  
	 */
	public final MediaStream getLocalStream() {
		return this.localStream;
	}

	/**
	 * ice 서버 설정 정보를 가져오는 함수
	 * @return iceServer 목록의 링크드 리스트 반환  
	 */
	public final LinkedList getIceServers() {
		/** ice 서버 설정 정보를 저장할 링크드 리스트 */
		LinkedList turnServers = new LinkedList();
		/** ice 서버 설정 정보 목록의 크기 */
		int iceServerCount = this.iceServers.size();

		// Entries with a null url are left out, so the result can be shorter than the configured
		// list.
		if (iceServerCount > 0) {
			for (int i = 0; i < iceServerCount; i++) {
				IceServerConfig iceServer = (IceServerConfig) this.iceServers.get(i);
				String url = iceServer.getUrl();
				if (url != null) {
					String username = iceServer.getUsername();
					String credential = iceServer.getCredential();
					PeerConnection.IceServer server = new PeerConnection.IceServer(url, username, credential);
					turnServers.add(server);
				}
			}
			return turnServers;
		}
		return turnServers;
	}
	
	/**
	 * 미디어 자원 제거 함수
	 */
	public final void dispose() {
		PlayRTCLogger.debug(TAG, "dispose....");

		// The factory is released last, after the stream and sources it created.
		if( this.localStream != null ) {
			PlayRTCLogger.debug(TAG, "localStream.dispose()...");
			this.localStream.dispose();
			this.localStream = null;
		}
		
		if( this.audioSource != null ) {
			PlayRTCLogger.debug(TAG, "audioSource.dispose()...");
			this.audioSource.dispose();
			this.audioSource = null;
		}

		if( this.videoSource != null ) {
			PlayRTCLogger.debug(TAG, "videoSource.dispose()...");
			this.videoSource.dispose();
			this.videoSource = null;
		}

		if( this.factory != null ) {
			PlayRTCLogger.debug(TAG, "factory.dispose()...");
			this.factory.dispose();
			this.factory = null;
		}
	}
	
	public interface Listener {
		/***
		 * local stream callback 함수.
		 * @param stream
		 */
		void onLocalStream(MediaStream stream);
		/**
		 * local stream에 대한 error callback
		 * (1: 카메라 없음, 2: 캡처러 생성 실패, 3: 지원하는 video format 없음)
		 */
		void onMediaError(int errorType);
	}
	
	/**
	 * Local Stream 생성하기 위한 클래스
	 */
	private final class CreateStreamTask implements Runnable {

		/** 사용할 카메라 구분 문자열 ("front"로 끝나면 전면 카메라) */
		private String capturerDevice = null;
		
		public CreateStreamTask(String capturerDevice) {
			this.capturerDevice = capturerDevice;
		}
		
		public final void run() {
			// A task posted before an earlier one created the stream leaves that stream in place.
			if (localStream != null) return;

			// Start of the interval shown by the elapsed-time toast below.
			long startedTime = System.currentTimeMillis();
			
			/** local stream 생성 */
			localStream = factory.createLocalMediaStream("ARDAMS");

			/** video 설정인 경우에는 video 부분을 추가해 준다. */
			if (videoEnabled) {
				/** Camera 장치 여부 확인 */
				if (Camera.getNumberOfCameras() == 0) {
					// With video enabled and no camera the task stops here: no audio track is
					// added and onLocalStream is not called.
					if (listener != null) {
						ThreadUtils.runOnUiThread(new Runnable() {
							public final void run() {
								listener.onMediaError(1);
							}
						});
					}
					return;
				}
				
				// A label ending in "front" selects the front camera, any other the back; a null
				// label adds no video but audio still follows.
				if (capturerDevice != null) {
					VideoCapturerAndroid helperCapturer = VideoCapturerAndroid.create(
						(capturerDevice.endsWith("front")? VideoCapturerAndroid.getNameOfFrontFacingDevice() : VideoCapturerAndroid.getNameOfBackFacingDevice()),
						new VideoCapturerAndroid.CameraErrorHandler() {
							@Override
							public void onCameraError(String msg) {
								PlayRTCLogger.error(TAG, "VideoCapturerAndroid error " + msg);
							}
						});
					// A capturer that cannot be opened is null and is reported below as error 2.
					videoCapturer = helperCapturer;

					if (videoCapturer == null) {
						if (listener != null) {
							ThreadUtils.runOnUiThread(new Runnable() {
								public void run() {
									listener.onMediaError(2);
								}
							});
						}
						return;
					}
					else {
						PlayRTCVideoConfigImpl config = (PlayRTCVideoConfigImpl)environment.getConfig().video;
						// The camera must list exactly this size: a 1280x720 maximum matches only
						// a 1280x720 format, not 1920x1080.
						int maxVideoWidth = config.getMaxFrameWidth();
						int maxVideoHeight = config.getMaxFrameHeight();

						boolean formatSupported = false;
						/** 카메라 지원되는 format 확인하는 부분*/
						for (CaptureFormat format : videoCapturer.getSupportedFormats()) {
							if ((format.width == maxVideoWidth) && (format.height == maxVideoHeight)) {
								formatSupported = true;
								break;
							}
						}
						
						if (!formatSupported) {
							// The capturer is disposed so the camera is released; the task ends
							// without adding audio.
							videoCapturer.dispose();
							videoCapturer = null;
							
							if (listener != null) {
								ThreadUtils.runOnUiThread(new Runnable() {
									public void run() {
										listener.onMediaError(MSG_ERROR_NOT_FOUND_SUPPORT_VIDEO_FORMAT);
									}
								});
							}
							return;
						}
						
						MediaConstraints videoConstraints = new MediaConstraints();
						// Min and max get the same value to pin the size checked above, e.g. 640
						// gives minWidth=640 and maxWidth=640.
						addConstraint(videoConstraints, "mandatory", "minWidth", "" + config.getMaxFrameWidth());
						addConstraint(videoConstraints, "mandatory", "maxWidth", "" + config.getMaxFrameWidth());
						addConstraint(videoConstraints, "mandatory", "minHeight", "" + config.getMaxFrameHeight());
						addConstraint(videoConstraints, "mandatory", "maxHeight", "" + config.getMaxFrameHeight());
						addConstraint(videoConstraints, "mandatory", "minAspectRatio", "" + config.getMinAspectRatio());
						addConstraint(videoConstraints, "mandatory", "maxAspectRatio", "" + config.getMaxAspectRatio());
						addConstraint(videoConstraints, "mandatory", "minFrameRate", "" + config.getMinFrameRate());
						addConstraint(videoConstraints, "mandatory", "maxFrameRate", "" + config.getMaxFrameRate());
						
						videoSource = factory.createVideoSource(videoCapturer, videoConstraints);
						VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
						localStream.addTrack(videoTrack);
					}
				}
			}

			/** audio 설정인 경우에는 audio 부분을 추가해 준다. */
			if (audioEnabled == true) {
				PlayRTCAudioConfigImpl audio = (PlayRTCAudioConfigImpl)environment.getConfig().audio;
				
				/** 음향 정책 설정 */
				MediaConstraints mediaConstraints = new MediaConstraints();
				// Booleans are passed as the strings "true" or "false".
				addConstraint(mediaConstraints, "mandatory", "googEchoCancellation", "" + audio.isEchoCancellation());
				addConstraint(mediaConstraints, "mandatory", "googAutoGainControl", "" + audio.isAutoGainControl());
				addConstraint(mediaConstraints, "mandatory", "googNoiseSuppression", "" + audio.isNoiseSuppression());
				addConstraint(mediaConstraints, "mandatory", "googHighpassFilter", "" + audio.isHighpassFilter());
				
				/** PeerConnectionFactory 를 사용하여 AudioSource 생성 */
				audioSource = factory.createAudioSource(mediaConstraints);

				/** PeerConnectionFactory 를 사용하여 AudioTrack 생성 */
				AudioTrack audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
				
				/** LocalStream에 AudioTrack 을 추가 */
				localStream.addTrack(audioTrack);
				
				// Applies the path chosen by setAudioType, including one set before this source
				// existed.
				audioSource.setCurrentAudioPath(audioType.ordinal());
				
			}
		
			// The toast appears only when isReady() is true.
			if (environment.isReady()) {
				final long elapsedTime = System.currentTimeMillis() - startedTime;
				ThreadUtils.runOnUiThread(new Runnable() {
			         @Override
			         public void run() {
			        	 Toast.makeText(environment.getContext(), "media elasedTime = " + elapsedTime, Toast.LENGTH_LONG ).show();
			         }
			    });
			}
			
			// Called only if at least one track was added; with both media disabled no callback
			// fires. It runs directly on this task's thread, the UI thread.
			if (!localStream.audioTracks.isEmpty() || !localStream.videoTracks.isEmpty()) {
				if (listener != null) {
					listener.onLocalStream(localStream);
				}
			}
		}
	}
}
