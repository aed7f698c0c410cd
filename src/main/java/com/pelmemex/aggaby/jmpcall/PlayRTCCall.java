/*
 * Runs a single audio call screen on the PlayRTC SDK. onCreate builds the SDK observers and
 * instance, sets up the RTT plot, a call sound and a status line, then initCall picks a READY
 * channel from the service's channel list and connects to it. The SDK callbacks and the user
 * actions write the shared playrtcstatus field, and a once-a-second Timer reads it to choose the
 * status text. The lifecycle methods pause, resume and tear down the SDK, the timer, the plot
 * redrawer and the location updates. An optional dialog sends the last known coordinates and the
 * peer id to an HTTP endpoint on a worker thread.
 */
package com.pelmemex.aggaby.jmpcall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.util.Redrawer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.PlayRTCFactory;
import com.weldano.playrtc.PlayRTCStatsReport;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.exception.RequiredConfigMissingException;
import com.weldano.playrtc.exception.RequiredParameterMissingException;
import com.weldano.playrtc.exception.UnsupportedPlatformVersionException;
import com.weldano.playrtc.observer.PlayRTCObserver;
import com.weldano.playrtc.observer.PlayRTCStatsReportObserver;
import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.util.android.PlayRTCAudioManager;
import com.weldano.playrtc.util.ui.PlayRTCVideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that holds one call session; every SDK object it creates lives until onDestroy.
 */
public class PlayRTCCall extends Activity {
    /**
     * Caps the RTT history: the domain spans 0..HISTORY_SIZE, and the report observer trims the
     * oldest point once the series grows past this size.
     */
    private static final int HISTORY_SIZE = 100;            // number of points to plot in history
    private static final String LOG_TAG = "PlayRTCActivity";
    private String channelId;
    private AlertDialog closeAlertDialog;

    Button endButton;

    LocationManager manager;
    MyLocationListener listener;
    double mylatitude, mylongitude;
    TextView runtime;
    /**
     * Seconds counter, bumped by the timer thread and reset to 0 on the UI side when a peer
     * connects; volatile so each thread sees the other's writes.
     */
    volatile int running_time = 0;
    Timer timer;
    /**
     * Call state shared by the SDK callbacks and the timer thread: -2 rejected, -1 no channel or
     * connect failure, 0 initial, 1 ringing while connecting, 2 connected, 3 ended, 100 paused.
     */
    volatile int playrtcstatus = 0;
    /**
     * Holds playrtcstatus while it is replaced by 100 during onPause, so that onResume can restore
     * it.
     */
    int pausedStatus;
    Handler mHandler = new Handler();
    Random mRand;
    String mTimerFormat;

    private PlayRTCVideoView localView, remoteView;
    private PlayRTCMedia localMedia, remoteMedia;

    private PlayRTCStatsReportObserver reportObserver;
    private Redrawer redrawer;
    private XYPlot rttHistoryPlot = null;
    private SimpleXYSeries rttSeries = null;
    private PlayRTC playrtc;
    private PlayRTCObserver playrtcObserver;

    /**
     * Passed as the project id to whichever SDK configuration path createPlayRTCInstance takes.
     */
    private String T_DEVELOPERS_PROJECT_KEY = "<T_DEVELOPERS_PROJECT_KEY>";

    /**
     * Read by onBackPressed: true lets the default back action close the activity, false shows the
     * confirmation dialog first.
     */
    private boolean isCloseActivity = false;
    /**
     * Set by onConnectChannel and cleared by onDisconnectChannel; initCall skips the channel
     * lookup when it is true, and the close dialog only disconnects when it is true.
     */
    private boolean isChannelConnected = false;
    private PlayRTCAudioManager pAudioManager = null;
    private SoundPool soundEffect;
    private int soundID;
    String telephone;
    String selectLanguage;
    int position_agree;

    // When false, the PlayRTCSettings API is used instead of PlayRTCConfig.
    private boolean USE_SDK2_2_0 = false;

    // Define the code request code for permission request
    private final int PERMISSION_REQUEST_CODE      = 100;

    /**
     * Requested all at once on API 23 and above; the result is only logged, so call setup goes
     * ahead whether or not each permission is granted.
     */
    public static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.INTERNET",
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };


    /**
     * The order matters: the locale is applied before the layout is inflated, the observers exist
     * before the PlayRTC instance that receives them is built, and the plot, redrawer, sound pool
     * and Random are ready before initCall uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so that the layout and its strings come from the chosen
        // locale's resources.
        changeLanguage();
        setContentView(R.layout.playrtc_call);

        // You should make sure to have a permission to use the Camera and Microphone hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is asynchronous; onCreate does not wait for the user's answer.
            checkPermission(MANDATORY_PERMISSIONS);
        }
        // Both observers are created first because createPlayRTCInstance passes playrtcObserver to
        // the factory and onStateChange later passes reportObserver to startStatsReport.
        createPlayRTCObserverInstance();
        createReportObserverInstance();
        createPlayRTCInstance();
        // The SDK audio manager is used only on the PlayRTCSettings path.
        if (!USE_SDK2_2_0) setAudioManager();

        endButton = (Button)findViewById(R.id.endcall_button);
        endButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // playrtc can be null when the factory threw in createPlayRTCInstance, so
                        // the disconnect is skipped in that case.
                        if (playrtc != null) {
                            playrtc.stopStatsReport();
                            playrtc.disconnectChannel(null);
                        }
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("name", "mike");
                        setResult(RESULT_OK, resultIntent);
                        finish();          //Stops activity
                    }
                });

        // RTT chart: values are fixed to 0..300 ms on the Y axis, and implicit X values mean each
        // point's index is its position in the series.
        rttHistoryPlot = (XYPlot) findViewById(R.id.aprHistoryPlot);

        rttSeries = new SimpleXYSeries("rtt");
        rttSeries.useImplicitXVals();
        rttHistoryPlot.setRangeBoundaries(0, 300, BoundaryMode.FIXED);
        rttHistoryPlot.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);
        rttHistoryPlot.addSeries(rttSeries,
                new LineAndPointFormatter(
                        Color.rgb(100, 200, 200), null, null, null));
        rttHistoryPlot.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
        // With HISTORY_SIZE 100 this places a domain tick every 10 points.
        rttHistoryPlot.setDomainStepValue(HISTORY_SIZE / 10.0);
        rttHistoryPlot.setTicksPerRangeLabel(3);
        rttHistoryPlot.setDomainLabel("Index");
        rttHistoryPlot.getDomainLabelWidget().pack();
        rttHistoryPlot.setRangeLabel("RTT(ms)");
        rttHistoryPlot.getRangeLabelWidget().pack();
        rttHistoryPlot.setRangeValueFormat(new DecimalFormat("#"));
        rttHistoryPlot.setDomainValueFormat(new DecimalFormat("#"));
        // Redraws the plot every 100 ms once started; it is started in initCall and finished in
        // onDestroy.
        redrawer = new Redrawer(
                Arrays.asList(new Plot[]{rttHistoryPlot}),
                100, false);

        runtime = (TextView) findViewById(R.id.callstate);
        mTimerFormat = "%02d:%02d";

        // Up to 5 simultaneous streams on the notification channel; play() reuses soundID for the
        // ringing tone during status 1.
        soundEffect = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
        soundID=soundEffect.load(getApplicationContext(), R.raw.call_sound, 1);
        mRand = new Random();

        // Runs only after every view, the plot and the sound are set up, because its timer and
        // callbacks use them right away.
        initCall();
    }
    /**
     * Maps the stored sel_language code to a Locale. 0 keeps the device locale, 1 to 9 select a
     * fixed locale, and any other value falls back to Locale.US. For example, 7 gives ru_RU.
     */
    public void changeLanguage() {
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        int sel_language = settings.getInt("sel_language", 0);
        if (sel_language != 0) {
            Locale	locale = Locale.US;
            switch (sel_language)	{
                case 1:	locale = Locale.US;	 break;
                case 2:	locale = Locale.CHINA;	break;
                case 3:	locale = Locale.TAIWAN;	break;
                case 4:	locale = Locale.JAPANESE;	break;
                case 5:	locale = Locale.FRENCH;	break;
                case 6:	locale = Locale.GERMAN;	break;
                case 7:	locale = new Locale("ru","RU");	break;
                case 8:	locale = new Locale("es","ES");	break;
                case 9:	locale = Locale.KOREAN; break;
                default:	break;
            }
            // A new Configuration replaces the resource configuration with only the locale set.
            // updateConfiguration changes resources for later lookups and inflation only, which is
            // why the call order in onCreate matters.
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config,getResources().getDisplayMetrics());
        }
    }
    /**
     * Loads the location consent flag, creates the location listener and video views, and asks the
     * service for its channel list when not yet connected. It then starts the plot redrawer and a
     * 1 s timer that turns playrtcstatus into the status text.
     */
    public void initCall() {
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        position_agree = settings.getInt("PositionAgree", 0);

        manager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        listener = new MyLocationListener();

        // createVideoView sizes the views from the parent group's current width and height.
        if (localView == null) createVideoView();

        // Without a PlayRTC instance there is no channel lookup, so playrtcstatus stays 0 and the
        // status text keeps showing the calling string.
        if (isChannelConnected == false && playrtc != null) {
            Intent intent = getIntent();
            // Requires the launching Intent to carry extras with a Language string, which is
            // either ANY or an uppercase channel name.
            selectLanguage = intent.getExtras().getString("Language");

            TextView itext = (TextView)findViewById(R.id.infotext);
            itext.append("onStart Select Language : " + selectLanguage + "\n");

            // Callback outcomes: an error object returns early and leaves playrtcstatus at 0; a
            // matching channel sets status 1 and connects; no match, a non-200 code or a JSON
            // error leaves channelId null, which sets status -1.
            playrtc.getChannelList(new PlayRTCServiceHelperListener() {
                @Override
                public void onServiceHelperResponse(int code, String statusMsg, Object returnParam, JSONObject oData) {
                    TextView infotext = (TextView)findViewById(R.id.infotext);
                    infotext.append("onServiceHelperResponse\n");
                    try {
                        // This return also skips the channelId check below, so the status is not
                        // set to busy on this path.
                        if (oData.has("error")) {
                            JSONObject error = oData.getJSONObject("error");
                            String errCode = error.getString("code");
                            String errMsg = error.getString("message");
                            Log.d(LOG_TAG, "getChannelList httpCode[" + code + "] err[" + errCode + "] " + errMsg);
                            return;
                        } else {
                            if (code == HttpURLConnection.HTTP_OK) {
                                JSONArray array = oData.getJSONArray("channels");
                                // Samples indexes at random, with repeats allowed, instead of
                                // scanning in order. ANY accepts any READY channel, and otherwise
                                // the uppercased name must equal selectLanguage. Each miss adds 1
                                // to count and the loop runs while count <= 2 * length. With 3
                                // channels and none READY, it gives up after 7 misses.
                                int count = 0;
                                // pick random channels until a matching READY one is found
                                if (array.length() > 0) do {
                                    int index = mRand.nextInt(array.length());

                                    JSONObject obj = array.getJSONObject(index);
                                    String cid = obj.getString("channelId");
                                    String name = obj.getString("channelName");
                                    String status = obj.getString("status");
                                    infotext.append(cid + " " + name + " " + status + "\n");
                                    if (selectLanguage.equals("ANY") && status.toUpperCase().equals("READY")) {
                                        channelId = cid;
                                        break;
                                    } else if (name.toUpperCase().equals(selectLanguage) && status.toUpperCase().equals("READY")) {
                                        channelId = cid;
                                        break;
                                    } else {
                                        count++;
                                        Log.d(LOG_TAG, "ChannelList busy : " + cid + "/" + status + " " + count);
                                    }
                                } while (count <= array.length() * 2);
                            } else {
                                Log.d(LOG_TAG, "getChannelList error httpCode[" + code + "] err[" + statusMsg + "]");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        infotext.append("onServiceHelperResponse catch\n");
                    }
                    try {
                        // channelId is a field, so a value left from an earlier response would
                        // still be used here.
                        if (channelId == null) {
                            infotext.append("개설된 채널이 없습니다.\n");
                            playrtcstatus = -1;
                        } else {
                            // Status 1 is set before connectChannel so that the timer starts the
                            // ringing sound while the connection is being set up.
                            playrtcstatus = 1;
                            playrtc.connectChannel(channelId, new JSONObject());
                        }
                    } catch (RequiredConfigMissingException e) {
                        e.printStackTrace();
                        playrtcstatus = -1;
                    }
                }

                @Override
                public void onServiceHelperFail(int i, String s, Object o) {
                    TextView infotext = (TextView)findViewById(R.id.infotext);
                    infotext.append("onServiceHelperFail\n");
                }
            });
        }
        // Starts redrawing for the whole activity lifetime, whether or not a channel was found.
        redrawer.start();

        // A fresh Timer is created on every initCall. Its task runs on the Timer's own thread, so
        // the text is handed to the UI thread through mHandler.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            String stateText;
            @Override
            public void run() {
                // Counts every tick from the start; onStateChange resets it to 0 when the peer
                // connects, so in status 2 it measures connected time.
                running_time++;
                if (playrtcstatus == -2)
                    stateText = getResources().getString(R.string.string_rtc_reject);
                else if (playrtcstatus == -1)
                    stateText = getResources().getString(R.string.string_rtc_callbusy);
                else if (playrtcstatus == 0)
                    stateText = getResources().getString(R.string.string_rtc_calling);
                else if (playrtcstatus == 1) {
                    stateText = getResources().getString(R.string.string_rtc_calling);
                    // Plays the call sound on odd seconds only, so the tone repeats every 2 s
                    // while ringing.
                    if (running_time % 2 == 1) {
                        soundEffect.play(soundID, 1, 1, 1, 1, 1);
                    }
                }
                else if (playrtcstatus == 2) {
                    // Minutes and seconds from the counter: 75 gives 01:15. Minutes are not
                    // capped, so 3725 s gives 62:05.
                    stateText = String.format(mTimerFormat, running_time/60, running_time%60);
                }
                else if (playrtcstatus == 3)
                    stateText = getResources().getString(R.string.string_rtc_callend);
                else if (playrtcstatus == 100) {
                }
                // Posted to the UI thread because views may only be touched there. In status 100
                // no branch assigns stateText, so the field keeps the previous text.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runtime.setText(stateText);
                    }
                });
            }
        }, 0, 1000);
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("PlayRTC", "PlayRTCCall onStart ~~~~~~~~");
    }

    /**
     * Leaving through Home or a similar action ends the call: stats stop and the channel is
     * disconnected, not merely paused.
     */
    @Override
    protected void onUserLeaveHint() {
        isCloseActivity = false;
        if (playrtc != null) {
            playrtc.stopStatsReport();
            playrtc.disconnectChannel(null);
        }
        Log.d("PlayRTC", "onUserLeaveHint  ~~~~~~~~");
        super.onUserLeaveHint();
    }

    /**
     * Stops location updates and stats, pauses the SDK and both video views, and parks the status
     * at 100 so that onResume knows a matching pause happened.
     */
    @Override
    protected void onPause() {
        if(manager != null) {
            manager.removeUpdates(listener);
        }
        if (playrtc != null) {
            playrtc.stopStatsReport();
            playrtc.pause();
        }
        if (localView != null) localView.pause();
        if (remoteView != null) remoteView.pause();

        // Saved before the overwrite; swapping these two lines would make onResume restore 100.
        pausedStatus = playrtcstatus;
        playrtcstatus = 100;
        super.onPause();
    }

    /**
     * Restores the saved state only after a pause set status 100. Stats reporting restarts only
     * when the call was connected (status 2), at the same 1000 ms interval as onStateChange.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (playrtcstatus == 100) {
            playrtcstatus = pausedStatus;
            if (playrtc != null) {
                playrtc.resume();
                if (playrtcstatus == 2) playrtc.startStatsReport(1000, reportObserver);
            }
            if (localView != null) localView.resume();
            if (remoteView != null) remoteView.resume();
        }
        // Location updates resume only when the user agreed; onPause removes them every time.
        if (position_agree == 1) {
            requestMyLocation();
        }
    }

    /**
     * Releases what onCreate and initCall started: the audio manager, the redrawer, the timer and
     * the sound pool. playrtc is nulled here, not disconnected.
     */
    @Override
    protected void onDestroy() {
        Log.d("PlayRTC", "onDestroy  ~~~~~~~~");
        if (pAudioManager != null) {
            pAudioManager.close();
            pAudioManager = null;
        }
        // Clearing playrtc makes later audio device callbacks skip their notification through the
        // null check.
        playrtc = null;
        playrtcObserver = null;
        redrawer.finish();
        timer.cancel();
        soundEffect.release();
        finish();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The first back press shows a confirmation dialog. A second pass with isCloseActivity true,
     * set by the dialog's positive button, runs the default back handling.
     */
    @Override
    public void onBackPressed () {

        if (isCloseActivity == true) {
            super.onBackPressed();
        } else {
            // A new dialog is built on each press because createCloseAlertDialog replaces
            // closeAlertDialog every time.
            createCloseAlertDialog();
            closeAlertDialog.show();
        }
    }

    /**
     * Only called on API 23 and above, which is why the NewApi lint warning is suppressed.
     */
    @SuppressLint("NewApi")
    private void checkPermission(String[] permissions) {
        requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * Logs the grant state of each permission in order; a denied permission causes no other
     * action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                int cnt = permissions.length;
                for (int i = 0; i < cnt; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(LOG_TAG, "Permission[" + permissions[i] + "] = PERMISSION_GRANTED");
                    } else {
                        Log.i(LOG_TAG, "permission[" + permissions[i] + "] always deny");
                    }
                }
                break;
            }
        }
    }

    /**
     * Receives periodic stats while the call is connected, logs each RTT and appends it to the
     * plot series that the redrawer repaints.
     */
    private void createReportObserverInstance()
    {
        reportObserver = new PlayRTCStatsReportObserver() {
            public void onStatsReport(PlayRTCStatsReport statsReport) {
                TextView infotext = (TextView)findViewById(R.id.infotext);
                int rtt = statsReport.getRtt();
                infotext.append("Rtt value : " + rtt+ "\n");
                // The check runs before the add, so the series holds at most HISTORY_SIZE + 1
                // points; with 100, a 102nd report first drops the oldest point.
                if (rttSeries.size() > HISTORY_SIZE) {
                    rttSeries.removeFirst();
                }
                rttSeries.addLast(null, rtt);
            }
        };
    }

    /**
     * Maps SDK events to the shared state. Connecting to a channel marks isChannelConnected, a
     * connected peer moves the status to 2 and starts stats, a rejection sets -2, and either side
     * disconnecting sets 3. Media streams are bound to the local and remote views.
     */
    private void createPlayRTCObserverInstance()
    {
        playrtcObserver = new PlayRTCObserver() {
            @Override
            public void onConnectChannel(PlayRTC obj, String channelId, String channelCreateReason) {
                // Gates the channel lookup in initCall and the disconnect path of the close
                // dialog.
                isChannelConnected = true;
                TextView infotext = (TextView)findViewById(R.id.infotext);
                infotext.append("onConnectChannel : " + channelId + "\n");
            }

            @Override
            public void onAddLocalStream(PlayRTC obj, PlayRTCMedia playRTCMedia) {
                localMedia = playRTCMedia;
                // localView and remoteView must already exist, which initCall ensures through
                // createVideoView before connectChannel can run.
                localView.show(0);
                playRTCMedia.setVideoRenderer(localView.getVideoRenderer());
            }

            @Override
            public void onAddRemoteStream(PlayRTC obj, String peerId, String peerUserId, PlayRTCMedia playRTCMedia) {

                remoteMedia = playRTCMedia;
                remoteView.show(0);
                playRTCMedia.setVideoRenderer(remoteView.getVideoRenderer());
            }

            // Status 3 makes the timer show the call-ended string.
            @Override
            public void onDisconnectChannel(PlayRTC obj, String disconnectReason) {
                isChannelConnected = false;

                playrtcstatus = 3;
                TextView infotext = (TextView)findViewById(R.id.infotext);
                infotext.append("onDisconnectChannel : " + disconnectReason + "\n");
            }

            @Override
            public void onOtherDisconnectChannel(PlayRTC obj, String peerId, String peerUserId) {
                TextView infotext = (TextView)findViewById(R.id.infotext);
                infotext.append("onOtherDisconnectChannel\n");
                // When the other peer leaves, the channel itself is deleted as well as the status
                // being moved to 3.
                playrtc.deleteChannel();
                playrtcstatus = 3;
            }

            @Override
            public void onError(PlayRTC playRTC, PlayRTC.PlayRTCStatus playRTCStatus, PlayRTC.PlayRTCCode code, String message) {
                super.onError(playRTC, playRTCStatus, code, message);
                TextView infotext = (TextView)findViewById(R.id.infotext);
                infotext.append("onError : " + message +"\n");
            }

            @Override
            public void onAccept(PlayRTC playRTC, String peerId, String peerUserId) {
                super.onAccept(playRTC, peerId, peerUserId);
                TextView infotext = (TextView)findViewById(R.id.infotext);
                infotext.append("onAccept : " + peerId +"\n");
            }

            // Status -2 makes the timer show the reject string on its next tick.
            @Override
            public void onReject(PlayRTC playRTC, String peerId, String peerUserId) {
                super.onReject(playRTC, peerId, peerUserId);
                TextView infotext = (TextView)findViewById(R.id.infotext);
                infotext.append("onReject : " + peerId +"\n");

                playrtcstatus = -2;
            }

            @Override
            public void onRing(PlayRTC playRTC, String peerId, String peerUserId) {
                super.onRing(playRTC, peerId, peerUserId);
                TextView infotext = (TextView)findViewById(R.id.infotext);
                infotext.append("onRing : " + peerId +"\n");
            }

            // Only PeerConnected or PeerSuccess counts as the call starting. It stores the peer id
            // for the location upload, stops the ringing sound, restarts the seconds counter and
            // moves to status 2. Every state change message is logged to infotext.
            @Override
            public void onStateChange(PlayRTC playRTC, String peerId, String peerUserId, PlayRTC.PlayRTCStatus playRTCStatus, String message) {
                super.onStateChange(playRTC, peerId, peerUserId, playRTCStatus, message);
                if(playRTCStatus == PlayRTC.PlayRTCStatus.PeerConnected || playRTCStatus == PlayRTC.PlayRTCStatus.PeerSuccess) {
                    telephone = playRTC.getPeerId();
                    soundEffect.stop(soundID);
                    // Reset so that the mm:ss display counts from the moment of connection, not
                    // from when the activity opened.
                    running_time = 0;
                    playrtcstatus = 2;

                    //The parameter value(milliseconds) of startStatsReport means interval time of report callback
                    playRTC.startStatsReport(1000, reportObserver);
                }
                TextView infotext = (TextView)findViewById(R.id.infotext);
                infotext.append("onStateChange : " + message +"\n");
            }
        };
    }

    /**
     * Builds playrtc from PlayRTCSettings while USE_SDK2_2_0 is false, or from PlayRTCConfig
     * otherwise. If the factory throws, the exception is only printed and playrtc stays null,
     * which the null checks elsewhere rely on.
     */
    private void createPlayRTCInstance()
    {
        try {
            if (!USE_SDK2_2_0) {
                PlayRTCSettings settings = createPlayRTCConfiguration();
                playrtc = PlayRTCFactory.newInstance(settings, playrtcObserver);
            }
            else {
                PlayRTCConfig config = createPlayRTCConfig();
                playrtc = PlayRTCFactory.createPlayRTC(config, playrtcObserver);
            }
        } catch (UnsupportedPlatformVersionException e) {
            e.printStackTrace();
        } catch (RequiredParameterMissingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Config for the PlayRTCConfig path: audio and data on, video off, SDK audio manager on,
     * console and file logging at level 3, and ringing enabled.
     */
    private PlayRTCConfig createPlayRTCConfig()
    {
        PlayRTCConfig config = PlayRTCFactory.createConfig();
        config.setAndroidContext(getApplicationContext());
        config.setProjectId(T_DEVELOPERS_PROJECT_KEY);

        config.video.setEnable(false);
        config.audio.setEnable(true);

        config.audio.setAudioManagerEnable(true);
        config.data.setEnable(true);
        config.log.console.setLevel(3);
        // The log directory under external storage is created if it is missing; mkdirs' result is
        // not checked.
        File logPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.getPackageName() + "/files/log/");
        if (logPath.exists() == false) {
            logPath.mkdirs();
        }
        config.log.file.setLogPath(logPath.getAbsolutePath());
        config.log.file.setLevel(3);
        config.setRingEnable(true);
        return config;
    }

    /**
     * Settings for the default path: audio only with both cameras off, data channel off, file
     * logging at level 3, and ringing on. Audio routing here is handled by setAudioManager
     * instead.
     */
    private PlayRTCSettings createPlayRTCConfiguration()
    {
        PlayRTCSettings settings = new PlayRTCSettings();
        settings.android.setContext(getApplicationContext());
        settings.setTDCProjectId(T_DEVELOPERS_PROJECT_KEY);

        settings.setAudioEnable(true);
        // Video is disabled, so the views created in createVideoView receive only what the SDK
        // hands to onAddLocalStream and onAddRemoteStream.
        settings.setVideoEnable(false);
        settings.video.setFrontCameraEnable(false);
        settings.video.setBackCameraEnable(false);
        settings.setDataEnable(false);

        File logPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+this.getPackageName()+"/files/log/");
        if(logPath.exists() == false) {
            logPath.mkdirs();
        }
        settings.log.file.setLogPath(logPath.getAbsolutePath());
        settings.log.file.setLevel(3);
        settings.channel.setRing(true);

        return settings;
    }

    /**
     * Creates the remote view first and the local view second, so the local overlay is added on
     * top of the full-size remote view.
     */
    private void createVideoView() {
        RelativeLayout myVideoViewGroup;
        myVideoViewGroup = (RelativeLayout)findViewById(R.id.call_view_group);
        if (localView == null) {
            Point myViewDimensions = new Point();
            // Reads the group's current measured size; the sizes passed on are derived from these
            // values.
            myViewDimensions.x = myVideoViewGroup.getWidth();
            myViewDimensions.y = myVideoViewGroup.getHeight();

            if (remoteView == null) {
                createRemoteVideoView(myViewDimensions, myVideoViewGroup);
            }

            if (localView == null) {
                createLocalVideoView(myViewDimensions, myVideoViewGroup);
            }
        }
    }

    /**
     * The local view takes 30% of each parent dimension, pinned top right with 30 px margins. A
     * 1080x1920 parent gives 324x576.
     */
    private void createLocalVideoView(Point parentViewDimensions, RelativeLayout parentVideoViewGroup) {
        if (localView == null) {
            Point myVideoSize = new Point();
            // The cast truncates, so 1001 * 0.3 = 300.3 becomes 300.
            myVideoSize.x = (int)(parentViewDimensions.x * 0.3);
            myVideoSize.y = (int)(parentViewDimensions.y * 0.3);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(myVideoSize.x, myVideoSize.y);
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            param.setMargins(30, 30, 30, 30);
            localView = new PlayRTCVideoView(parentVideoViewGroup.getContext(), myVideoSize);
            localView.setLayoutParams(param);
            parentVideoViewGroup.addView(localView);
            localView.setZOrderMediaOverlay(true);
        }
    }

    /**
     * The remote view fills the parent through MATCH_PARENT, and it is given the parent's full
     * size as its video size.
     */
    private void createRemoteVideoView(Point parentViewDimensions, RelativeLayout parentVideoViewGroup) {
        if (remoteView == null) {
            Point myVideoSize = new Point();
            myVideoSize.x = parentViewDimensions.x;
            myVideoSize.y = parentViewDimensions.y;
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            remoteView = new PlayRTCVideoView(parentVideoViewGroup.getContext(), myVideoSize);
            remoteView.setLayoutParams(param);
            parentVideoViewGroup.addView(remoteView);
        }
    }

    /**
     * Creates the SDK audio manager with a callback that reports each change of the selected
     * output device to playrtc. Wired headset maps to AudioReceiver, speaker to AudioSpeaker,
     * earpiece to AudioEarphone and Bluetooth to AudioBluetooth; any other device sends nothing.
     */
    private void setAudioManager() {
        pAudioManager = PlayRTCAudioManager.create(this, new Runnable() {
            @Override
            public void run() {
                // pAudioManager is read inside its own callback, so the field must already be
                // assigned when the callback runs.
                PlayRTCAudioManager.AudioDevice audioDevice = pAudioManager.getSelectedAudioDevice();

                if (playrtc != null) {
                    if (audioDevice == PlayRTCAudioManager.AudioDevice.WIRED_HEADSET)
                        playrtc.notificationAudioType(PlayRTC.PlayRTCAudioType.AudioReceiver);
                    else if (audioDevice == PlayRTCAudioManager.AudioDevice.SPEAKER_PHONE)
                        playrtc.notificationAudioType(PlayRTC.PlayRTCAudioType.AudioSpeaker);
                    else if (audioDevice == PlayRTCAudioManager.AudioDevice.EARPIECE)
                        playrtc.notificationAudioType(PlayRTC.PlayRTCAudioType.AudioEarphone);
                    else if (audioDevice == PlayRTCAudioManager.AudioDevice.BLUETOOTH)
                        playrtc.notificationAudioType(PlayRTC.PlayRTCAudioType.AudioBluetooth);
                }
            }
        });
        pAudioManager.init();
    }

    /**
     * Builds the back-press confirmation. The positive button either disconnects and finishes with
     * a back result, or, when not connected, sets isCloseActivity and re-enters onBackPressed so
     * the default back handling runs. The negative button keeps the activity open.
     */
    private void createCloseAlertDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(R.string.alert_title);

        // set dialog message
        alertDialogBuilder.setMessage(R.string.alert_message);

        // set positive button listener
        alertDialogBuilder.setPositiveButton(R.string.alert_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {

                // DialogInterface.OnClickListener is called on the UI thread by default.
                dialogInterface.dismiss();

                // While connected, the activity finishes directly and returns a "back" result.
                // Otherwise it falls through to the normal back behavior, which does not set that
                // result.
                if (isChannelConnected) {

                    isCloseActivity = false;

                    playrtc.stopStatsReport();
                    playrtc.disconnectChannel(null);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("name", "back");
                    setResult(RESULT_OK, resultIntent);
                    finish();          //Stops activity

                } else {
                    // The flag must be set before the call, or onBackPressed would show the dialog
                    // again instead of closing.
                    isCloseActivity = true;
                    onBackPressed();
                }
            }
        });

        // set negative button listener
        alertDialogBuilder.setNegativeButton(R.string.alert_negative, new DialogInterface.OnClickListener() {
            // Resets the flag so the next back press asks again.
            public void onClick(DialogInterface dialogInterface, int id) {
                // DialogInterface.OnClickListener is called on the UI thread by default.
                dialogInterface.dismiss();
                isCloseActivity = false;
            }
        });

        // create alert dialog
        closeAlertDialog = alertDialogBuilder.create();
    }
    /**
     * Offers to upload the location only when the user has agreed to position sharing; otherwise
     * the click does nothing.
     */
    public void onClickSendPosition(View view) {
        if (position_agree == 1) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlayRTCCall.this);

            // set title
            alertDialogBuilder.setTitle(R.string.position_title);

            alertDialogBuilder.setMessage(R.string.string_rtc_message);

            // set positive button listener
            alertDialogBuilder.setPositiveButton(R.string.position_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {

                    // DialogInterface.OnClickListener is called on the UI thread by default.
                    dialogInterface.dismiss();
                    SendLocationThread sthread = new SendLocationThread();
                    sthread.start();
                }
            });

            // set negative button listener
            alertDialogBuilder.setNegativeButton(R.string.position_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    // DialogInterface.OnClickListener is called on the UI thread by default.
                    dialogInterface.dismiss();

                }
            });

            // create alert dialog
            alertDialogBuilder.create();
            alertDialogBuilder.show();
        }

    }
    /**
     * Listens to both the GPS and network providers, with at least 10 s between updates and no
     * minimum distance, into the same listener, so the most recent fix from either provider wins.
     */
    public void requestMyLocation ( )
    {
        long minTime = 10000;
        float minDistance = 0;

        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, listener);
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, listener);
    }
    /**
     * Keeps only the latest coordinates in mylatitude and mylongitude, which SendLocationThread
     * reads. Until the first fix both stay 0.0.
     */
    class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            mylatitude = location.getLatitude();
            mylongitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }
    /**
     * Runs the upload off the UI thread, since Android rejects network I/O on the main thread.
     * Every exception is caught and printed, so a failed upload has no visible effect.
     */
    class SendLocationThread extends Thread {
        public void run() {
            try {
                // The phone parameter is the peer id saved in onStateChange; String.valueOf turns
                // a null id into "null". Coordinates are appended with Java's default double
                // formatting.
                String urlStr = "https://www.phonemap.example:8080/phoneMap/phoneMap?phoneNum="+URLEncoder.encode(String.valueOf(telephone), "UTF-8")+"&latitude="+mylatitude+"&longitude="+mylongitude;
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                // The response body is not read; only a 200 status leads to opening and closing
                // the reader before the connection is dropped.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    reader.close();
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
