// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
