/*
 * Shows a picker of call targets, six language channels and three user-set phone slots, and hands
 * the chosen one back to the calling activity as the "Language" extra of a RESULT_OK intent.
 * onCreate applies a saved locale, builds an audio-only PlayRTC engine and starts a Timer whose
 * ticks post to the main thread and, while the activity is active, ask the engine for its channel
 * list. The listener made in onStart turns each reply into per-target ready and total counts in
 * room, which label the buttons and gate every selection through checkChannelList. Long-pressing a
 * phone slot opens PhoneNumberActivity, and a RESULT_OK reply reloads the slots and restarts the
 * timer. The last accepted choice is kept in SharedPreferences under SelectLanguage.
 */
package com.pelmemex.aggaby.jmpcall;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.PlayRTCFactory;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.exception.RequiredParameterMissingException;
import com.weldano.playrtc.exception.UnsupportedPlatformVersionException;
import com.weldano.playrtc.observer.PlayRTCObserver;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends AppCompatActivity {
    private static final String LOG_TAG = "CallActivity";
    /**
     * Request code for the PhoneNumberActivity launched on a long press; onActivityResult reloads
     * only when a result comes back under this code with RESULT_OK.
     */
    private static final int REQUEST_CODE_NUMBER = 1013;
    private PlayRTC playRTC;
    /**
     * Sent as the project id by both config builders, so either engine path uses the same key.
     */
    private String T_DEVELOPERS_PROJECT_KEY = "YOUR_T_DEVELOPERS_PROJECT_KEY";
    /**
     * Prepended to a slot's stored number to form the channel name that is counted and returned;
     * with phoneNumber1 "1234" the name is "10010001234".
     */
    private String PHONE_CHANNEL_PREFIX = "1001000";
    /**
     * Index of the current target and the row of room it checks: 0 to 5 for the six languages in
     * button order, 6 to 8 for the three phone slots. Loaded from SelectLanguage and overwritten
     * by each button press, even when that press is then refused.
     */
    int selectLang;
    /**
     * Created anew by each loadSlotsAndStartPolling call, so a caller that runs it again must
     * cancel the previous instance first, as onActivityResult does.
     */
    Timer mTimer;
    Button btnLanguage1;
    Button btnLanguage2;
    Button btnLanguage3;
    Button btnLanguage4;
    Button btnLanguage5;
    Button btnLanguage6;
    Button btnNumber1;
    Button btnNumber2;
    Button btnNumber3;
    TextView textlang;
    /**
     * Boxed flag read by the polling runnable; onStart and onResume set it true, onPause sets it
     * false.
     */
    Boolean isActive;
    /**
     * Receives channel-list replies; a new instance replaces it on every onStart and is passed to
     * each getChannelList call.
     */
    PlayRTCServiceHelperListener listener;
    boolean isOpenChannel;
    /**
     * One row per target, indexed like selectLang, with column 0 counting READY channels and
     * column 1 all channels; rows 0 to 8 are zeroed and refilled on each reply. For example, two
     * English channels of which one is READY give room[0] = {1, 2}, shown on the button as 1/2.
     */
    int[][] room = new int[10][2];
    /**
     * Slot numbers read from preferences; "0000" is the default that marks a slot as unset when
     * labelling buttons.
     */
    private String phoneNumber1;
    private String phoneNumber2;
    private String phoneNumber3;
    private String phoneName1;
    private String phoneName2;
    private String phoneName3;
    private PlayRTCObserver playrtcObserver;
    private long lastPressTime1;
    private long lastPressTime2;
    private long lastPressTime3;
    /**
     * Selects which factory path createPlayRTCInstance takes; while false, the PlayRTCSettings
     * path is used.
     */
    private boolean USE_SDK2_2_0 = false;

    /**
     * Identifies the bulk permission request so onRequestPermissionsResult can recognise its
     * result.
     */
    private final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Order matters: the locale is applied before setContentView so the layout inflates with its
     * strings, the views are looked up before anything writes to them, and the observer is created
     * before the engine because the factory receives it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeLanguage();
        setContentView(R.layout.activity_call);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnLanguage1 = (Button) findViewById(R.id.btn_language1);
        btnLanguage2 = (Button) findViewById(R.id.btn_language2);
        btnLanguage3 = (Button) findViewById(R.id.btn_language3);
        btnLanguage4 = (Button) findViewById(R.id.btn_language4);
        btnLanguage5 = (Button) findViewById(R.id.btn_language5);
        btnLanguage6 = (Button) findViewById(R.id.btn_language6);
        btnNumber1 = (Button) findViewById(R.id.btn_number1);
        btnNumber2 = (Button) findViewById(R.id.btn_number2);
        btnNumber3 = (Button) findViewById(R.id.btn_number3);
        textlang = (TextView) findViewById(R.id.text_language);
        // Runtime permission requests exist only from API 23. The whole list is requested at once,
        // under one request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission(MANDATORY_PERMISSIONS);
        }
        createPlayRTCObserverInstance();
        createPlayRTCInstance();

        // Reads the slots and starts the timer; its first tick is delayed by one second.
        loadSlotsAndStartPolling();
        // Only the three phone slots get a long-press handler, which opens the slot editor.
        btnNumber1.setOnLongClickListener(mLongClickListener);
        btnNumber2.setOnLongClickListener(mLongClickListener);
        btnNumber3.setOnLongClickListener(mLongClickListener);
    }

    /**
     * Opens PhoneNumberActivity by explicit component for the pressed slot, passing the preference
     * key names for that slot's number and name rather than their current values. A view other
     * than the three slot buttons starts the activity with no extras.
     */
    View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Intent intent = new Intent();
            ComponentName name = new ComponentName("com.pelmemex.aggaby.jmpcall", "com.pelmemex.aggaby.jmpcall.PhoneNumberActivity");
            switch (v.getId()) {
                case R.id.btn_number1:
                    intent.putExtra("phoneNumber", "phoneNumber1");
                    intent.putExtra("phoneName", "phoneName1");
                    break;

                case R.id.btn_number2:
                    intent.putExtra("phoneNumber", "phoneNumber2");
                    intent.putExtra("phoneName", "phoneName2");
                    break;

                case R.id.btn_number3:
                    intent.putExtra("phoneNumber", "phoneNumber3");
                    intent.putExtra("phoneName", "phoneName3");
                    break;

                default:
                    break;
            }

            intent.setComponent(name);
            // The result comes back to onActivityResult under REQUEST_CODE_NUMBER.
            CallActivity.this.startActivityForResult(intent, REQUEST_CODE_NUMBER);

            // Returning true consumes the long press, so the button's click handler does not also
            // run when the finger lifts.
            return true;
        }
    };

    /**
     * Reads sel_language and, when it is nonzero, switches the resource configuration to the
     * matching locale; zero leaves the current configuration untouched. This key is separate from
     * SelectLanguage, which saveSettings writes and loadSlotsAndStartPolling reads.
     */
    public void changeLanguage() {
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        int select_Lang = settings.getInt("sel_language", 0);

        Locale loc;
        //index 1을 기본 언어로 설정한다.
        if (select_Lang != 0) {
            // Fallback for nonzero values outside 1 to 9, which no case matches.
            loc = Locale.US;
            switch (select_Lang) {
                case 1:
                    loc = Locale.US;     //영어
                    break;
                case 2:
                    loc = Locale.CHINA;  //중국
                    break;
                case 3:
                    loc = Locale.TAIWAN; //대만
                    break;
                case 4:
                    loc = Locale.JAPANESE;//일본
                    break;
                case 5:
                    loc = Locale.FRENCH;//프랑스
                    break;
                case 6:
                    loc = Locale.GERMAN;//독일
                    break;
                case 7:
                    loc = new Locale("ru", "RU");// 러시아
                    break;
                case 8:
                    loc = new Locale("es", "ES");//스페인
                    break;
                case 9:
                    loc = Locale.KOREAN;//한국어
                    break;
            }

            // A fresh Configuration carries only the locale; updateConfiguration then changes the
            // resources this activity reads, which is why onCreate calls this before inflating the
            // layout.
            Configuration conf = new Configuration();
            conf.locale = loc;
            getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        }
    }

    /**
     * Resets isOpenChannel, loads the selection and the three slots from preferences, labels the
     * slot buttons and the current-target text, and starts a new polling Timer. It runs from
     * onCreate and again after a slot is edited, so the room counts logged here are all zero on
     * the first run and hold the last reply's counts on later runs.
     */
    private void loadSlotsAndStartPolling() {
        isOpenChannel = false;
        Log.d(LOG_TAG, "onStart room [0] : " + room[0][0] + room[0][1]);
        Log.d(LOG_TAG, "onStart room [1] : " + room[1][0] + room[1][1]);
        Log.d(LOG_TAG, "onStart room [2] : " + room[2][0] + room[2][1]);
        Log.d(LOG_TAG, "onStart room [3] : " + room[3][0] + room[3][1]);
        Log.d(LOG_TAG, "onStart room [4] : " + room[4][0] + room[4][1]);
        Log.d(LOG_TAG, "onStart room [5] : " + room[5][0] + room[5][1]);
        Log.d(LOG_TAG, "onStart room [6] : " + room[6][0] + room[6][1]);
        Log.d(LOG_TAG, "onStart room [7] : " + room[7][0] + room[7][1]);
        Log.d(LOG_TAG, "onStart room [8] : " + room[8][0] + room[8][1]);
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Default 0 selects English when nothing has been saved.
        selectLang = settings.getInt("SelectLanguage", 0);
        phoneNumber1 = settings.getString("phoneNumber1", "0000");
        phoneNumber2 = settings.getString("phoneNumber2", "0000");
        phoneNumber3 = settings.getString("phoneNumber3", "0000");
        phoneName1 = settings.getString("phoneName1", "");
        phoneName2 = settings.getString("phoneName2", "");
        phoneName3 = settings.getString("phoneName3", "");

        Log.d("SharedPreferences", "get selectLanguage : " + selectLang);

        // A set slot shows its number and name, and an unset one shows the long-press hint; counts
        // are appended only once a poll reply arrives.
        if(!phoneNumber1.equals("0000"))
            btnNumber1.setText(phoneNumber1 + "\n" + phoneName1);
        else
            btnNumber1.setText(R.string.string_rtc_longclick);
        if(!phoneNumber2.equals("0000"))
            btnNumber2.setText(phoneNumber2 + "\n" + phoneName2);
        else
            btnNumber2.setText(R.string.string_rtc_longclick);
        if(!phoneNumber3.equals("0000"))
            btnNumber3.setText(phoneNumber3+ "\n" + phoneName3);
        else
            btnNumber3.setText(R.string.string_rtc_longclick);

        // Slots 6 to 8 show the raw phone number instead of a language name; values above 8 leave
        // the text as laid out.
        switch (selectLang) {
            case 0:
                textlang.setText(R.string.sel_english);
                break;
            case 1:
                textlang.setText(R.string.sel_chinese);
                break;
            case 2:
                textlang.setText(R.string.sel_japanese);
                break;
            case 3:
                textlang.setText(R.string.sel_french);
                break;
            case 4:
                textlang.setText(R.string.sel_german);
                break;
            case 5:
                textlang.setText(R.string.sel_russian);
                break;
            case 6:
                textlang.setText(phoneNumber1);
                break;
            case 7:
                textlang.setText(phoneNumber2);
                break;
            case 8:
                textlang.setText(phoneNumber3);
                break;
            default:
                break;
        }
        // TimerTask.run executes on the Timer's own thread, so each tick posts to the main looper
        // and the channel-list request is issued from the main thread.
        mTimer = new Timer();
        // First run after 1000 ms, then every 15000 ms; this schedule overload is fixed-delay, so
        // each period counts from the previous run.
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The timer keeps ticking while the activity is paused. This flag only
                        // skips the request, as does a missing engine.
                        if (isActive && playRTC != null) {
                            requestChannelList();
                        }
                    }
                });
            }
        }, 1000, 1000 * 15);
    }

    /**
     * Builds the engine through the path chosen by USE_SDK2_2_0. If the factory throws either
     * caught exception, the trace is printed and playRTC stays null, which the polling runnable
     * checks before each request.
     */
    private void createPlayRTCInstance() {
        try {
            if (!USE_SDK2_2_0) {
                PlayRTCSettings configuration = createPlayRTCConfiguration();
                playRTC = PlayRTCFactory.newInstance(configuration, playrtcObserver);
            } else {
                PlayRTCConfig config = createPlayRTCConfig();
                playRTC = PlayRTCFactory.createPlayRTC(config, playrtcObserver);
            }
        } catch (UnsupportedPlatformVersionException e) {
            e.printStackTrace();
        } catch (RequiredParameterMissingException e) {
            e.printStackTrace();
        }
    }

    /**
     * An observer with no overrides, created before the engine because both factory calls take it.
     */
    private void createPlayRTCObserverInstance() {
        playrtcObserver = new PlayRTCObserver() {
        };
    }

    /**
     * Config for the createPlayRTC path: audio on with the audio manager enabled, video and data
     * channels off, so the engine carries voice only.
     */
    private PlayRTCConfig createPlayRTCConfig() {
        PlayRTCConfig config = PlayRTCFactory.createConfig();
        config.setAndroidContext(getApplicationContext());
        config.setProjectId(T_DEVELOPERS_PROJECT_KEY);
        config.video.setEnable(false);
        config.audio.setEnable(true);
        config.audio.setAudioManagerEnable(true);
        config.data.setEnable(false);

        return config;
    }

    /**
     * Settings for the newInstance path, the one used while USE_SDK2_2_0 is false; audio only,
     * with both cameras and the data channel disabled.
     */
    private PlayRTCSettings createPlayRTCConfiguration() {
        PlayRTCSettings configuration = new PlayRTCSettings();
        configuration.android.setContext(getApplicationContext());
        configuration.setTDCProjectId(T_DEVELOPERS_PROJECT_KEY);
        configuration.setAudioEnable(true);
        configuration.setVideoEnable(false);
        configuration.video.setFrontCameraEnable(false);
        configuration.video.setBackCameraEnable(false);
        configuration.setDataEnable(false);

        return configuration;
    }

    @SuppressLint("NewApi")
    private void checkPermission(String permissions[]) {
        requestPermissions(permissions, PERMISSION_REQUEST_CODE);

        return;
    }

    /**
     * Requested together at startup; the result handler only logs each outcome, so a denial does
     * not stop the activity.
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
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    /**
     * Logs each permission's outcome. permissions and grantResults are parallel arrays, so index i
     * of one matches index i of the other; if the request is interrupted both can be empty and the
     * loop does nothing. Other request codes fall through the switch unhandled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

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
            }
        }
    }


    /**
     * Stops further timer ticks, so the Timer thread no longer posts channel-list requests once
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
    }

    /**
     * Clears the flag the polling runnable reads, so ticks between onPause and onResume send no
     * request.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Marks the activity active and builds the listener that every poll passes to getChannelList.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;

        listener = new PlayRTCServiceHelperListener() {
            @Override
            public void onServiceHelperResponse(int code, String statusMsg, Object returnParam, JSONObject oData) {
                try {
                    room[0][1] = room[0][0] = 0;
                    room[1][1] = room[1][0] = 0;
                    room[2][1] = room[2][0] = 0;
                    room[3][1] = room[3][0] = 0;
                    room[4][1] = room[4][0] = 0;
                    room[5][1] = room[5][0] = 0;
                    room[6][1] = room[6][0] = 0;
                    room[7][1] = room[7][0] = 0;
                    room[8][1] = room[8][0] = 0;
                    if (oData.has("error")) {
                        JSONObject error = oData.getJSONObject("error");
                        String errCode = error.getString("code");
                        String errMsg = error.getString("message");
                        Log.d(LOG_TAG, "getChannelList httpCode[" + code + "] err[" + errCode + "] " + errMsg);
                    } else if (code != 200) {
                        Log.d(LOG_TAG, "getChannelList error httpCode[" + code + "] err[" + statusMsg + "]");
                    } else {
                        // Set only on a successful reply; loadSlotsAndStartPolling resets it to
                        // false.
                        isOpenChannel = true;
                        JSONArray channels = oData.getJSONArray("channels");
                        int cnt = channels.length();
                        for (int i = 0; i < cnt; i++) {
                            JSONObject channel = channels.getJSONObject(i);
                            // channelId and status are required: a channel missing either throws
                            // JSONException, which abandons the rest of the list with the counts
                            // gathered so far.
                            String channelId = channel.getString("channelId");
                            // A missing channelName stays empty and matches no target, but the
                            // channel is still logged.
                            String channelName = "";
                            if (channel.has("channelName")) {
                                channelName = channel.getString("channelName");
                            }
                            String status = channel.getString("status");
                            // Names compare after upper-casing, so "english" and "English" both
                            // count for row 0.
                            if (channelName.toUpperCase().equals("ENGLISH")) {
                                room[0][1]++;                                   //[1] 전체 english
                                if (status.toUpperCase().equals("READY"))
                                    room[0][0]++;                               //[0] 사용가능 english
                            } else if (channelName.toUpperCase().equals("CHINESE")) {
                                room[1][1]++;                                   //[1] 전체 Chinese
                                if (status.toUpperCase().equals("READY"))
                                    room[1][0]++;                               //[0] 사용가능 Chinese
                            } else if (channelName.toUpperCase().equals("JAPANESE")) {
                                room[2][1]++;                                   //[1] 전체 Japanese
                                if (status.toUpperCase().equals("READY"))
                                    room[2][0]++;                               //[0] 사용가능 Japanese
                            } else if (channelName.toUpperCase().equals("FRENCH")) {
                                room[3][1]++;                                   //[1] 전체 french
                                if (status.toUpperCase().equals("READY"))
                                    room[3][0]++;                               //[0] 사용가능 french
                            } else if (channelName.toUpperCase().equals("GERMAN")) {
                                room[4][1]++;                                   //[1] 전체 german
                                if (status.toUpperCase().equals("READY"))
                                    room[4][0]++;                               //[0] 사용가능 german
                            } else if (channelName.toUpperCase().equals("RUSSIAN")) {
                                room[5][1]++;                                   //[1] 전체 russian
                                if (status.toUpperCase().equals("READY"))
                                    room[5][0]++;                               //[0] 사용가능 russian
                            } else if(channelName.toUpperCase().equals(PHONE_CHANNEL_PREFIX + phoneNumber1)){
                                room[6][1]++;
                                if (status.toUpperCase().equals("READY"))
                                    room[6][0]++;
                            } else if(channelName.toUpperCase().equals(PHONE_CHANNEL_PREFIX + phoneNumber2)){
                                room[7][1]++;
                                if (status.toUpperCase().equals("READY"))
                                    room[7][0]++;
                            } else if(channelName.toUpperCase().equals(PHONE_CHANNEL_PREFIX + phoneNumber3)){
                                room[8][1]++;
                                if (status.toUpperCase().equals("READY"))
                                    room[8][0]++;
                            }
                            Log.d(LOG_TAG, "ChannelList : " + channelId + " / " + channelName + " / " + status);
                            // Labels are rebuilt after every channel rather than once after the
                            // loop, so the final pass shows the full counts; an empty channel list
                            // leaves the labels from the previous reply or the layout.
                            String szbtn1 = getResources().getString(R.string.sel_english) + "\n\n" + room[0][0] + "/" + room[0][1];
                            String szbtn2 = getResources().getString(R.string.sel_chinese) + "\n\n" + room[1][0] + "/" + room[1][1];
                            String szbtn3 = getResources().getString(R.string.sel_japanese) + "\n\n" + room[2][0] + "/" + room[2][1];
                            String szbtn4 = getResources().getString(R.string.sel_french) + "\n\n" + room[3][0] + "/" + room[3][1];
                            String szbtn5 = getResources().getString(R.string.sel_german) + "\n\n" + room[4][0] + "/" + room[4][1];
                            String szbtn6 = getResources().getString(R.string.sel_russian) + "\n\n" + room[5][0] + "/" + room[5][1];
                            btnLanguage1.setText(szbtn1);
                            btnLanguage2.setText(szbtn2);
                            btnLanguage3.setText(szbtn3);
                            btnLanguage4.setText(szbtn4);
                            btnLanguage5.setText(szbtn5);
                            btnLanguage6.setText(szbtn6);
                            // Unset slots keep the long-press hint and get no count.
                            if(!phoneNumber1.equals("0000")) {
                                btnNumber1.setText(phoneNumber1 + "\n" + phoneName1 + "\n" + room[6][0] + "/" + room[6][1]);
                            }
                            if(!phoneNumber2.equals("0000")) {
                                btnNumber2.setText(phoneNumber2 + "\n" + phoneName2 + "\n" + room[7][0] + "/" + room[7][1]);
                            }
                            if(!phoneNumber3.equals("0000")) {
                                btnNumber3.setText(phoneNumber3 + "\n" + phoneName3 + "\n" + room[8][0] + "/" + room[8][1]);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; counts keep whatever was tallied before
                    // the failure.
                    Log.d(LOG_TAG, "getChannelList httpCode[" + code + "] err[" + statusMsg + "] " + e.getLocalizedMessage());
                }
            }

            @Override
            public void onServiceHelperFail(int code, String statusMsg, Object returnParam) {
                Log.d(LOG_TAG, "getChannelList httpCode[" + code + "] err[" + statusMsg + "]");
            }
        };

    }

    /**
     * Sets isActive again after onPause, so polling resumes on the next tick without restarting
     * the timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    /**
     * The toolbar's up arrow acts as back and finishes without calling setResult; other items go
     * straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int curId = item.getItemId();
        switch (curId) {
            case android.R.id.home:
                super.onBackPressed();
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the engine for its channel list, with the reply delivered to listener; playRTC must be
     * non-null, which the polling runnable checks before calling.
     */
    public void requestChannelList() {
        playRTC.getChannelList(listener);
    }


    /**
     * Sets the target before the check, because checkChannelList reads room[selectLang]. Only when
     * the target has a channel and one is READY does it save the choice and return ENGLISH;
     * otherwise a toast explains and selectLang keeps the refused value.
     */
    public void onBtnLanguage1(View v) {
        selectLang = 0;
        if (checkChannelList()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Language", "ENGLISH");
            saveSettings();
            setResult(RESULT_OK, resultIntent);

            finish();
        }
    }

    /**
     * Same flow as onBtnLanguage1 for row 1, returning CHINESE.
     */
    public void onBtnLanguage2(View v) {
        selectLang = 1;
        if (checkChannelList()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Language", "CHINESE");
            saveSettings();
            setResult(RESULT_OK, resultIntent);

            finish();
        }
    }

    /**
     * Same flow for row 2, returning JAPANESE.
     */
    public void onBtnLanguage3(View v) {
        selectLang = 2;
        if (checkChannelList()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Language", "JAPANESE");
            saveSettings();
            setResult(RESULT_OK, resultIntent);

            finish();
        }
    }

    /**
     * Same flow for row 3, returning FRENCH.
     */
    public void onBtnLanguage4(View v) {
        selectLang = 3;
        if (checkChannelList()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Language", "FRENCH");
            saveSettings();
            setResult(RESULT_OK, resultIntent);

            finish();
        }
    }

    /**
     * Same flow for row 4, returning GERMAN.
     */
    public void onBtnLanguage5(View v) {
        selectLang = 4;
        if (checkChannelList()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Language", "GERMAN");
            saveSettings();
            setResult(RESULT_OK, resultIntent);

            finish();
        }
    }

    /**
     * Same flow for row 5, returning RUSSIAN.
     */
    public void onBtnLanguage6(View v) {
        selectLang = 5;
        if (checkChannelList()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Language", "RUSSIAN");
            saveSettings();
            setResult(RESULT_OK, resultIntent);

            finish();
        }
    }

    /**
     * Same flow for phone slot 1 in row 6; the returned extra is the full channel name, prefix
     * plus number.
     */
    public void onBtnNumber1(View v) {
        selectLang = 6;
        if (checkChannelList()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Language", PHONE_CHANNEL_PREFIX + phoneNumber1);
            saveSettings();
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Same flow for phone slot 2 in row 7.
     */
    public void onBtnNumber2(View v) {
        selectLang = 7;
        if (checkChannelList()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Language", PHONE_CHANNEL_PREFIX + phoneNumber2);
            saveSettings();
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Same flow for phone slot 3 in row 8.
     */
    public void onBtnNumber3(View v) {
        selectLang = 8;
        if (checkChannelList()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("Language", PHONE_CHANNEL_PREFIX + phoneNumber3);
            saveSettings();
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Any other request code or result leaves the current slots and timer as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_NUMBER && resultCode == RESULT_OK) {
            // loadSlotsAndStartPolling() builds a new Timer. Cancelling the old one first stops two
            // timers from polling the channel list at once. The re-run also re-reads the slot just
            // edited from preferences.
            mTimer.cancel();
            loadSlotsAndStartPolling();
        }
    }

    /**
     * Returns the current selectLang without changing it, so it may be the value loaded from
     * preferences or the last pressed target, refused or not; it must still pass checkChannelList,
     * and it does not call saveSettings.
     */
    public void onBtnCall(View v) {
        if (checkChannelList()) {
            Intent resultIntent = new Intent();

            switch (selectLang) {
                case 0:
                    resultIntent.putExtra("Language", "ENGLISH");
                    break;
                case 1:
                    resultIntent.putExtra("Language", "CHINESE");
                    break;
                case 2:
                    resultIntent.putExtra("Language", "JAPANESE");
                    break;
                case 3:
                    resultIntent.putExtra("Language", "FRENCH");
                    break;
                case 4:
                    resultIntent.putExtra("Language", "GERMAN");
                    break;
                case 5:
                    resultIntent.putExtra("Language", "RUSSIAN");
                    break;
                case 6:
                    resultIntent.putExtra("Language", PHONE_CHANNEL_PREFIX + phoneNumber1);
                    break;
                case 7:
                    resultIntent.putExtra("Language", PHONE_CHANNEL_PREFIX + phoneNumber2);
                    break;
                case 8:
                    resultIntent.putExtra("Language", PHONE_CHANNEL_PREFIX + phoneNumber3);
                    break;
                default:
                    break;
            }
            setResult(RESULT_OK, resultIntent);

            finish();
        }
    }

    /**
     * Persists only selectLang; apply() updates the in-memory preferences at once and writes to
     * disk in the background, so the finish() that follows does not wait on storage.
     */
    public void saveSettings() {

        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("SelectLanguage", selectLang);
        editor.apply();

    }

    /**
     * Gate for every selection, using the counts from the last reply: no channel at all for the
     * target shows string_no_channel1, channels with none READY show string_no_channel2, and both
     * cases return false. Before any successful reply every row is zero, so each press is refused.
     * For example, room[2] = {0, 3} shows the second toast.
     */
    public boolean checkChannelList() {
        boolean ret = true;

        if (room[selectLang][1] == 0) {
            ret = false;
            Toast.makeText(this, getResources().getString(R.string.string_no_channel1), Toast.LENGTH_SHORT).show();
        } else if (room[selectLang][0] == 0) {
            ret = false;
            Toast.makeText(this, getResources().getString(R.string.string_no_channel2), Toast.LENGTH_SHORT).show();
        }


        return ret;
    }
}
