/*
 * Final IceServerConfig subclass that declares no members of its own.
 */
package com.weldano.playrtc;

import com.weldano.playrtc.media.IceServerConfig;

public final class PlayRTCDefaultIceServer extends IceServerConfig {
}
