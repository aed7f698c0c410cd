package com.weldano.playrtc.config;

import com.weldano.playrtc.SDKEnvInfo;
import com.weldano.playrtc.LossRating;
import com.weldano.playrtc.PlayRTCEnvironment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlayRTC Library 에서 사용자가 변경할 수 있는 설정값 객체 채널 이름 및 토큰 ICE 서버 관련 정보, Peer Connection 관련 정보, 로그 출력관련 정보를 입력받음
 *
 */
public class PlayRTCSettings {
    /** Verbose log level 을 의미한다. */
    public static final int VERBOSE = 2;
    /** Debug log level 을 의미한다. */
    public static final int DEBUG = 3;
    /** Info log level 을 의미한다. */
    public static final int INFO = 4;
    /** Warn log level 을 의미한다. */
    public static final int WARN = 5;
    /** Error log level 을 의미한다. 가장 적은 log 를 출력하는 level */
    public static final int ERROR = 6;

    /** 로그 관련 설정 */
    public LogSetting log = new LogSetting();
    /** 채널 관련 설정 */
    public ChannelSetting channel = new ChannelSetting();
    /** ICE 관련 설정 */
    public ICEServerSetting iceServers = new ICEServerSetting();
    /** Nag 관련 설정 */
    public NagInfo nagInfo = new NagInfo();
    /** WebRTC 관련 설정 */
    public ConstraintSetting constraints = new ConstraintSetting();
    /** Android 전용 설정 */
    public AndroidSetting android = new AndroidSetting();
    /** Video 전용 설정 */
    public VideoSetting video = new VideoSetting();

    /**
     * tdcProjectId defaults to empty text and tdcLicense to "1".
     */
    private String tdcProjectId = "";
    /** application 등록 TDC 라이센스 */
    private String tdcLicense = "1";

    /** HTTP Referer 정보 */
    private String httpReferer = "";

    /** Peer Connection 방을 구분해 줄 channel id */
    private String channelId = "";
    /** 현재 channel name */
    private String channelName = "";
    /** Channel에 접근 권한을 얻기 위한 토큰 */
    private String channelToken = null;
    /** 토큰 만료시간, 기본은 24시간(초) */
    private String expiredTime = "86400";

    /** 사용할 Video 활성화 / 비활성화 */
    private boolean videoEnable = true;
    /** 사용할 Audio 활성화 / 비활성화 */
    private boolean audioEnable = true;
    /** 사용할 Data 활성화 / 비활성화 */
    private boolean dataEnable = true;

    /**
     * 기본 fractionLost rating 을 설정한다.
     *
     * @param type 0: 오디오, 비디오 모두 / 1: 오디오만 / 2: 비디오만
     */
    private static void initRatings(int type) {
        // type < 2 covers 0 and 1 (audio), and type != 1 covers 0 and 2 (video). Any other
        // value, such as 3, adds only the video table.
        if (type < 2) {
            ArrayList<LossRating> audioRatings = new ArrayList<LossRating>(5);
            // Audio bands rise from rating 1 for 0 to 50 up to rating 5 for 251 and above.
            audioRatings.add(new LossRating(1, 0.0f, 50.0f));
            audioRatings.add(new LossRating(2, 51.0f, 150.0f));
            audioRatings.add(new LossRating(3, 151.0f, 200.0f));
            audioRatings.add(new LossRating(4, 201.0f, 250.0f));
            // Float.MAX_VALUE leaves the top band open-ended.
            audioRatings.add(new LossRating(5, 251.0f, Float.MAX_VALUE));

            PlayRTCEnvironment.addAudioLossRatings(audioRatings);
        }

        if (type != 1) {
            ArrayList<LossRating> videoRatings = new ArrayList<LossRating>(5);
            // Video bands are tighter than audio: rating 1 ends at 40, and rating 5 starts at 91.
            videoRatings.add(new LossRating(1, 0.0f, 40.0f));
            videoRatings.add(new LossRating(2, 41.0f, 55.0f));
            videoRatings.add(new LossRating(3, 56.0f, 70.0f));
            videoRatings.add(new LossRating(4, 71.0f, 90.0f));
            videoRatings.add(new LossRating(5, 91.0f, Float.MAX_VALUE));

            PlayRTCEnvironment.addVideoLossRatings(videoRatings);
        }
    }

    /**
     * 채널 관련 설정을 설정한다.
     *
     * @param objMessage JSON format으로 작성된 채널 관련 데이터
     * @return true if this PlayRTCSettings did parse the specified JSON format string. false
     *         otherwise.
     */
    private boolean parseConfiguration(JSONObject objMessage) {
        // channelUrl and nagRestUrl are required. If either is missing, the method returns false
        // before any rating table, default or parsed, is added.
        boolean res = true;
        try {
            // 기본 채널 정보
            channel.setChannelInfo(objMessage);
            nagInfo.loadRestUrl(objMessage);

            JSONObject objFraction = null;
            // If there is no "fractionLost", both default tables are used.
            if (objMessage.has("fractionLost") == false) {
                initRatings(0);
                return res;
            }

            objFraction = objMessage.getJSONObject("fractionLost");
            // 오디오 rating
            if (objFraction.has("audio") == true) {
                ArrayList<LossRating> audioRatings = new ArrayList<LossRating>();
                // One malformed entry throws and the whole list being built is dropped. If audio
                // was already added before video fails, audio stays added.
                JSONArray arr = objFraction.getJSONArray("audio");
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    int rating = obj.getInt("rating");
                    // getInt truncates fractional JSON numbers before widening to float, so 50.7
                    // becomes 50.0.
                    float from = obj.getInt("fromFractionLost") * 1.0f;
                    float to = obj.getInt("toFractionLost") * 1.0f;
                    audioRatings.add(new LossRating(rating, from, to));
                }
                PlayRTCEnvironment.addAudioLossRatings(audioRatings);

            } else {
                initRatings(1);
            }

            // 비디오 rating
            if (objFraction.has("video") == true) {
                ArrayList<LossRating> videoRatings = new ArrayList<LossRating>();
                JSONArray arr = objFraction.getJSONArray("video");
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    int rating = obj.getInt("rating");
                    float from = obj.getInt("fromFractionLost") * 1.0f;
                    float to = obj.getInt("toFractionLost") * 1.0f;
                    videoRatings.add(new LossRating(rating, from, to));
                }
                PlayRTCEnvironment.addVideoLossRatings(videoRatings);
            } else {
                initRatings(2);
            }
        } catch (JSONException e) {
            res = false;
        }

        return res;
    }

    /**
     * ICE 서버 관련 설정을 설정한다.
     * 
     * @param objMessage JSON format으로 작성된 TURN 서버 관련 데이터
     * @return true if this PlayRTCSettings did parse the specified JSON format string. false
     *         otherwise.
     */
    private boolean parseTurn(JSONObject objMessage) {
        // A JSONException is reported only through the false result, which setServerConfig
        // returns.
        boolean res = false;
        try {
            iceServers.setIceInfo(objMessage);
            res = true;
        } catch (JSONException e) {
        }

        return res;
    }

    /**
     * Nag 관련 설정을 설정한다.
     *
     * @param objMessage JSON format으로 작성된 Nag 서버 관련 데이터
     * @return true if this PlayRTCSettings did parse the specified JSON format string. false
     *         otherwise.
     */
    private boolean parseNag(JSONObject objMessage) {
        boolean res = false;
        try {
            nagInfo.loadData(objMessage);
            res = true;
        } catch (JSONException e) {
        }

        return res;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    /**
     * Returns null until a token is set or parsed, unlike the other channel fields, which default
     * to empty text.
     */
    public String getChannelToken() {
        return channelToken;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public String getHttpReferer() {
        return httpReferer;
    }

    public String getTDCLicense() {
        return tdcLicense;
    }

    public String getTDCProjectId() {
        return tdcProjectId;
    }

    /**
     * 로컬 오디오의 활성화 여부를 반환한다.
     *
     * @return 오디오 활성화 요청 상태
     * @see PlayRTCAudioConfig#setEnable(boolean)
     */
    public boolean isAudioEnable() {
        return audioEnable;
    }

    /**
     * 데이터 활성화 여부를 반환한다.
     *
     * @see PlayRTCDataConfig#setEnable(boolean)
     */
    public boolean isDataEnable() {
        return dataEnable;
    }

    /**
     * 비디오 활성화 여부를 반환한다.
     *
     * @return 로컬 비디오 활성화 요청 상태
     * @see PlayRTCVideoConfig#setEnable(boolean)
     */
    public boolean isVideoEnable() {
        return videoEnable;
    }

    /**
     * 로컬 오디오의 활성화 여부를 설정한다.
     *
     * @param enable Audio 활성화 여부
     * @see PlayRTCAudioConfig#setEnable(boolean)
     */
    public void setAudioEnable(boolean enable) {
        audioEnable = enable;
    }

    /**
     * 사용할 Peer Connection 방 채널 아이디를 설정한다.
     *
     * @param channelId 미리 생성된 채널 아이디
     * 
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }

    /**
     * 데이터 활성화 여부를 설정한다.
     *
     * @param enable 데이터 활성화 여부
     * @see PlayRTCDataConfig#setEnable(boolean)
     */
    public void setDataEnable(boolean enable) {
        dataEnable = enable;
    }

    /**
     * 채널 expire time 을 설정한다.(초)
     *
     * @param expiredTime 채널 유지 시간(초)
     * 
     */
    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setHttpReferer(String httpReferer) {
        this.httpReferer = httpReferer;
    }

    /**
     * 연결할 서버에서 응답받은 JSON 데이터를 입력받아 Settings 객체에 설정한다.
     *
     * @param objMessage JSON format으로 작성된 연결 서버 관련 데이터
     * @return true if this PlayRTCSettings did parse the specified JSON format string. false
     *         otherwise.
     */
    public boolean setServerConfig(JSONObject objMessage) {
        boolean res = false;
        try {
            // channelId, token and configuration are required. When one is missing, the method
            // returns false, but fields already assigned before the failure keep their new values.
            channelId = objMessage.getString("channelId");
            if (objMessage.has("channelName") == true)
                this.channelName = objMessage.getString("channelName");
            JSONObject objToken = objMessage.getJSONObject("token");
            if (objToken.has("tokenId") == true)
                this.channelToken = objToken.getString("tokenId");
            if (objToken.has("expiredTime") == true)
                this.expiredTime = objToken.getString("expiredTime");

            JSONObject objConfig = objMessage.getJSONObject("configuration");
            // A failure inside configuration or turn makes setServerConfig return false.
            boolean parsed = this.parseConfiguration(objConfig);

            // turn and nag are optional. Without "turn", the TURN server from an earlier config
            // stays, because the reset happens only inside setIceInfo.
            if (objMessage.has("turn") == true)
                parsed = this.parseTurn(objMessage.getJSONObject("turn")) && parsed;

            if (objMessage.has("nag") == true)
                this.parseNag(objMessage.getJSONObject("nag"));

            res = parsed;
        } catch (JSONException e) {
            res = false;
        }
        return res;
    }

    public void setTDCLicense(String tdcLicense) {
        this.tdcLicense = tdcLicense;
    }

    public void setTDCProjectId(String tdcProjectId) {
        this.tdcProjectId = tdcProjectId;
    }

    /**
     * 비디오 활성화 여부를 설정한다.
     *
     * @param enable Video 활성화 여부
     * @see PlayRTCVideoConfig#setEnable(boolean)
     */
    public void setVideoEnable(boolean enable) {
        videoEnable = enable;
    }

    /**
     * Log 출력을 위한 String을 반환한다.
     *
     * @param env SDK 정보를 가져오기 위한 객체
     * @return 출력을 위한 String
     */
    public String toPrintString(SDKEnvInfo env) {
        // env is dereferenced at once and must not be null. ICE credentials appear only masked,
        // through ICEServerSetting.toPrintString.
        String printData = "PlatformType = " + env.getPlatformType();
        printData += "\nBrowserType = " + env.getBrowserType();
        printData += "\nBrowserVersion = " + env.getBrowserVersion();

        String sdkPropertiesMsg =
                "\nNetworkType = " + env.getNetworkType() + "\nSdkType = " + env.getSdkType() + "\nSdkVersion = " +
                        env.getSdkVersion();
        printData += sdkPropertiesMsg;

        printData +=
                "\nVideoEnable = " + videoEnable + "\nAudioEnable = " + audioEnable + "\nDataEnable = " + dataEnable +
                        "\nFrontCameraEnable = " + video.isFrontCameraEnable() +
                        "\nBackCameraEnable = " + video.isBackCameraEnable() +
                        "\nChannel[url] = " + channel.getUrl() +
                        "\nChannel[ring] = " + channel.isRing() +
                        "\nNagRestUrl = " + nagInfo.getRestUrl() +
                        "\nICEServers = " + iceServers.toPrintString();

        String logLevelMsg =
                "\nLOG.Console[LOGLEVEL] = " + log.getLogLevel(log.console.getLevel()) + "\nLOG.File[LOGLEVEL] = " +
                        log.getLogLevel(log.file.getLevel());
        logLevelMsg += "\nLOG.File[LOGPATH] = " + log.file.getLogPath();
        printData += logLevelMsg;

        return printData;
    }
}
