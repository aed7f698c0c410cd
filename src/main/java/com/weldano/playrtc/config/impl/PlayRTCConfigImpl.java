/*
 * Holds the settings used to join a channel and fills them from the server's JSON reply. create()
 * builds an instance whose constructor installs a concrete object for each setting group, and the
 * parse steps depend on iceServers being a PlayRTCICEServerConfigImpl. loadFromJson reads the
 * channel and token fields, then hands "configuration", "turn" and "nag" to parseConfiguration,
 * parseTurn and parseNag in that order. parseConfiguration registers audio and video loss ratings
 * with PlayRTCEnvironment, using the JSON bands where given and applyDefaultRatings otherwise. The
 * setters and getters only store and return values the caller supplies before connecting.
 */
package com.weldano.playrtc.config.impl;

import android.content.Context;

import com.weldano.playrtc.LossRating;
import com.weldano.playrtc.PlayRTCEnvironment;
import com.weldano.playrtc.config.PlayRTCConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 채널 접속시 사용되는 환경 설정 정보를 구현한 클래스
 */
public class PlayRTCConfigImpl extends PlayRTCConfig {

    /**
     * 안드로이드 및 환경 구성에 대한 컨텍스트
     */
    private Context androidContext = null;
    /**
     * Defaults stay in place until the matching setter is called; nothing in this class reads
     * these four fields itself.
     */
    private String projectId = "";
    private String tdcLicense = "1";
    private String httpReferer = "";
    private boolean ringEnable = false;

    /**
     * PlayRTC 채널 접속을 위한 Url 정보
     */
    private String channelUrl = "";

    /**
     * 채널 정보
     */
    private String channelId = "";
    private String channelName = "";
    /**
     * Stays null unless loadFromJson finds a "tokenId" key inside "token".
     */
    private String tokenId = null;

    /**
     * 기본 생성자
     */
    private PlayRTCConfigImpl() {
        audio = new PlayRTCAudioConfigImpl();
        video = new PlayRTCVideoConfigImpl();
        data = new PlayRTCDataConfigImpl();
        bandwidth = new PlayRTCBandWidthConfigImpl();
        log = new PlayRTCLogConfigImpl();
        // parseConfiguration, parseTurn and parseNag cast iceServers to
        // PlayRTCICEServerConfigImpl, so that cast holds only while this line assigns that type.
        iceServers = new PlayRTCICEServerConfigImpl();
    }

	/**
	 * The constructor is private, so this factory is the only way to get an instance.
	 */
	public static PlayRTCConfig create() {
		return new PlayRTCConfigImpl();
	}

    /**
     * 기본 손실률 등급을 적용한다.
     * 
     * @param type 0이면 오디오와 비디오, 1이면 오디오, 2이면 비디오에 기본값을 적용한다
     */
    private static void applyDefaultRatings(int type) {
        
        final List<LossRating> audioRatings;
        final List<LossRating> videoRatings;
        
        // A type below 2 means 0 or 1, so audio defaults apply for both; type 2 skips this block.
        if (type < 2) { // 오디오 기본 등급
            
            // There are five bands, rated 1 to 5. The last band's upper bound is Float.MAX_VALUE,
            // so any loss at or above 251 falls in rating 5.
            audioRatings = new ArrayList<LossRating>(5);
            audioRatings.add(new LossRating(1, 0.0f, 50.0f));
            audioRatings.add(new LossRating(2, 51.0f, 150.0f));
            audioRatings.add(new LossRating(3, 151.0f, 200.0f));
            audioRatings.add(new LossRating(4, 201.0f, 250.0f));
            audioRatings.add(new LossRating(5, 251.0f, Float.MAX_VALUE));
            
            PlayRTCEnvironment.addAudioLossRatings(audioRatings);
        }
        
        // Types 0 and 2 reach this block but type 1 does not, so parseConfiguration's call with 1
        // gives audio only and its call with 2 gives video only.
        if (type != 1) { // 비디오 기본 등급
            
            videoRatings = new ArrayList<LossRating>(5);
            videoRatings.add(new LossRating(1, 0.0f, 40.0f));
            videoRatings.add(new LossRating(2, 41.0f, 55.0f));
            videoRatings.add(new LossRating(3, 56.0f, 70.0f));
            videoRatings.add(new LossRating(4, 71.0f, 90.0f));
            videoRatings.add(new LossRating(5, 91.0f, Float.MAX_VALUE));
            
            PlayRTCEnvironment.addVideoLossRatings(videoRatings);
        }
    }

    /**
     * JSON 형식으로 구성된 객체로부터 채널 접속 정보를 구성한다.
     * "channelUrl", "nagRestUrl" 및 선택적인 "fractionLost"("audio", "video") 항목을 읽는다.
     * 
     * @param configuration  채널 접속 정보 설정 객체
     * @return 구성 여부
     */
    private boolean parseConfiguration(JSONObject configuration) {
        
        // Stays false if any required key is missing or mistyped. Fields assigned before the
        // exception keep their new values.
        boolean success = false;
        try {

            // "channelUrl" is required here, and parseNagRestUrl on the next line requires
            // "nagRestUrl"; if either is absent, getString throws and no loss ratings are
            // registered at all.
            channelUrl = configuration.getString("channelUrl");
            ((PlayRTCICEServerConfigImpl)iceServers).parseNagRestUrl(configuration);

            // Without "fractionLost", both audio and video get default bands in one call. With it,
            // each medium falls back to defaults on its own when its key is missing.
            if (configuration.has("fractionLost")) {

                final JSONObject fractionLost = configuration.getJSONObject("fractionLost");
                
                if (fractionLost.has("audio")) {

                    final List<LossRating> audioRatings = new ArrayList<LossRating>();
                    final JSONArray audioList = fractionLost.getJSONArray("audio");
                    
                    int len = audioList.length();
                    for (int i = 0; i < len; i++) {

                        final JSONObject audio = audioList.getJSONObject(i);
                        final int rating = audio.getInt("rating");
                        // getInt truncates fractional JSON numbers before widening to float, e.g.
                        // 50.7 becomes 50.0. A malformed entry anywhere in the array throws, so
                        // none of its ratings reach addAudioLossRatings, not even defaults.
                        final float fromFractionLost = audio.getInt("fromFractionLost") * 1.0f;
                        final float toFractionLost = audio.getInt("toFractionLost") * 1.0f;

                        final LossRating loss = new LossRating(rating, fromFractionLost, toFractionLost);
                        audioRatings.add(loss);
                    }
                    
                    // The list is registered even when the JSON array is empty, so an empty
                    // "audio" array gives zero bands, not the defaults.
                    PlayRTCEnvironment.addAudioLossRatings(audioRatings);
                } else {
                    
                    applyDefaultRatings(1);
                }

                // A JSONException in the audio loop above jumps to the catch, so the video ratings
                // are not set up either.
                if (fractionLost.has("video")) {

                    final List<LossRating> videoRatings = new ArrayList<LossRating>();
                    final JSONArray videoList = fractionLost.getJSONArray("video");
                    
                    int len = videoList.length();
                    for (int i = 0; i < len; i++) {

                        final JSONObject video = videoList.getJSONObject(i);
                        final int rating = video.getInt("rating");
                        // Same truncation as the audio entries: each bound is read as an int and
                        // then widened to float.
                        final float fromFractionLost = video.getInt("fromFractionLost") * 1.0f;
                        final float toFractionLost = video.getInt("toFractionLost") * 1.0f;

                        final LossRating loss = new LossRating(rating, fromFractionLost, toFractionLost);
                        videoRatings.add(loss);
                    }
                    
                    // As with audio, an empty "video" array registers an empty list.
                    PlayRTCEnvironment.addVideoLossRatings(videoRatings);
                } else {
                    
                    applyDefaultRatings(2);
                }
            } else {
                
                applyDefaultRatings(0);
            }
            
            success = true;
        } catch (JSONException ex) {
            
        }

        return success;
    }

    /**
     * JSON 형식으로 구성된 객체로부터 TURN 서버 정보를 구성한다.
     * "turnserver" 항목의 "turnIp", "turnPort", "turnId", "turnPw" 값을 읽는다.
     *
     * @param turn  TURN 서버 정보를 포함하는 객체
     * @return 구성 여부
     */
    private boolean parseTurn(JSONObject turn) {

        // Returns false only when a present key holds the wrong type. A missing "turnserver"
        // object still counts as success and leaves the TURN list empty.
        boolean success = false;

        try {

            final PlayRTCICEServerConfigImpl iceConfig = (PlayRTCICEServerConfigImpl)iceServers;
            // Clearing first means repeated loadFromJson calls replace the TURN server, not add to
            // it. Servers added through add() live in a separate list and are not touched.
            iceConfig.clearTurnServers();

            JSONObject turnServer = null;
            if (turn.has("turnserver")) {
                turnServer = turn.getJSONObject("turnserver");
            }
            if (turnServer != null) {

                String turnIp = null;
                String port = null;
                if (turnServer.has("turnIp")) {
                    turnIp = turnServer.getString("turnIp");
                }

                if (turnServer.has("turnPort")) {
                    port = turnServer.getString("turnPort");
                }

                // Missing credentials default to empty strings, not null.
                String userName = "";
                String credential = "";

                if (turnServer.has("turnId")) {
                    userName = turnServer.getString("turnId");
                }

                if (turnServer.has("turnPw")) {
                    credential = turnServer.getString("turnPw");
                }

                // A TURN entry is added only when "turnIp" is present. For example, turnIp "h" and
                // turnPort "p" become the URL "turn:h:p".
                if (turnIp != null) {
                    final String strUrl = String.format("turn:%s:%s", turnIp, port);
                    iceConfig.addTurnServer(strUrl, userName, credential);
                }
            }

            success = true;
        } catch (JSONException ex) {
            success = false;
        }

        return success;
    }

    /**
     * JSON 형식으로 작성된 객체에서 NAG 서버 정보를 구성한다.
     * "data" 항목의 "authToken", "authExpires", "userName" 값을 읽는다.
     *
     * @param nag NAG 서버 정보를 포함하는 객체
     * @return 구성 여부
     */
    private boolean parseNag(JSONObject nag) {

        // Missing "data" or its keys are not errors here; only a mistyped value makes this return
        // false.
        boolean success = false;
        try {
            ((PlayRTCICEServerConfigImpl)iceServers).parseAuthData(nag);
            success = true;
        } catch (JSONException ex) {

        }
        return success;
    }

    public final void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * JSON 형식(채널 접속을 위한 응답 정보) 데이터로부터 서버 접속을 위한 환경 구성을 한다.
     * "channelId", "channelName", "token", "configuration", "turn", "nag" 항목을 읽는다.
     * 
     * @param json   구성 요소들이 포함되어 있는 객체
     * @return 구성 여부
     */
    public final boolean loadFromJson(JSONObject json) {
        
        // Only "channelId", "token" and "configuration" are required; "channelName", "turn" and
        // "nag" are read only when present.
        boolean success = false;
        
        try {
            
            // Assigned before the later required keys are checked, so a reply missing "token"
            // still changes channelId while returning false.
            channelId = json.getString("channelId");
            if (json.has("channelName")) {
                channelName = json.getString("channelName");
            }

            final JSONObject token = json.getJSONObject("token");
            if (token.has("tokenId")) {
                tokenId = token.getString("tokenId");
            }

            final JSONObject configuration = json.getJSONObject("configuration");
            // The boolean results of the three parse helpers are not checked. The return value of
            // this method depends only on the keys read directly in this try block.
            this.parseConfiguration(configuration);

            if (json.has("turn")) {
                final JSONObject turn = json.getJSONObject("turn");
                this.parseTurn(turn);
            }

            if (json.has("nag")) {
                final JSONObject nag = json.getJSONObject("nag");
                this.parseNag(nag);
            }

            success = true;
        } catch (JSONException ex) {
            
        }
        
        return success;
    }

    public final Context getAndroidContext() {
        return androidContext;
    }

    public final String getProjectId() {
        return projectId;
    }

    public final String getHttpReferer() {
        return this.httpReferer;
    }

    public final String getTDCLicense() {
        return this.tdcLicense;
    }

    public final boolean isRingEnable() {
        return this.ringEnable;
    }

    public final String getChannelUrl() {
        return channelUrl;
    }

    public final String getChannelId() {
        return channelId;
    }

    public final String getTokenId() {
        return tokenId;
    }

    @Override
    public void setAndroidContext(Context androidContext) {
        this.androidContext = androidContext;
    }

    @Override
    public void setHttpReferer(String httpReferer) {
        this.httpReferer = httpReferer;
    }

    @Override
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public void setRingEnable(boolean enable) {
        this.ringEnable = enable;
    }

    @Override
    public void setTDCLicense(String license) {
        this.tdcLicense = license;
    }
}
