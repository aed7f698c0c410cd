/*
 * An interpreter party for the call screen (PlayRTCCall) to call: a second instance of the call SDK in this process
 * that creates an ENGLISH channel on the replacement channel server (started here if need be) and accepts every
 * ring. When a call ends it leaves and opens a fresh ENGLISH channel, until stop(). Audio only, like the screen.
 * Call start and stop on the main thread (the SDK answers there).
 */
package com.pelmemex.aggaby.stubs;

import android.content.Context;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.PlayRTCFactory;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.observer.PlayRTCObserver;
import com.weldano.playrtc.stream.PlayRTCMedia;

import org.json.JSONObject;

public class InterpreterParty extends PlayRTCObserver {
    private final Context context;
    private boolean stopped;
    /** The SDK instance now serving (a new one after each call); inChannel once it is in its channel. */
    public volatile PlayRTC rtc;
    public volatile boolean inChannel;

    private InterpreterParty(Context context) {
        this.context = context;
    }

    public static InterpreterParty start(Context context) throws Exception {
        ChannelServer.start(0);
        InterpreterParty party = new InterpreterParty(context);
        party.open();
        return party;
    }

    private void open() throws Exception {
        PlayRTCConfig config = PlayRTCFactory.createConfig();
        config.setAndroidContext(context);
        config.setRingEnable(true);
        config.video.setEnable(false);
        rtc = PlayRTCFactory.createPlayRTC(config, this);
        rtc.createChannel(new JSONObject().put("channel", new JSONObject().put("channelName", "ENGLISH"))
                .put("peer", new JSONObject().put("uid", "interpreter")));
    }

    public void stop() {
        stopped = true;
        rtc.close();
    }

    @Override
    public void onAddLocalStream(PlayRTC r, PlayRTCMedia media) {
        inChannel = r == rtc;
    }

    @Override
    public void onRing(PlayRTC r, String peerId, String peerUid) {
        r.accept(peerId);
    }

    @Override
    public void onOtherDisconnectChannel(PlayRTC r, String peerId, String peerUid) {
        renew(r);
    }

    @Override
    public void onDisconnectChannel(PlayRTC r, String reason) {
        renew(r);
    }

    private void renew(PlayRTC r) {
        if (stopped || r != rtc) return;
        inChannel = false;
        r.close();
        try {
            open();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
