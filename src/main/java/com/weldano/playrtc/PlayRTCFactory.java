package com.weldano.playrtc;

import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;
import com.weldano.playrtc.exception.RequiredParameterMissingException;
import com.weldano.playrtc.exception.UnsupportedPlatformVersionException;
import com.weldano.playrtc.observer.PlayRTCObserver;

/**
 * A PlayRTC factory is for creating {@code PlayRTC} instances.
 */
public class PlayRTCFactory {

    /**
     * Create a new PlayRTC configuration.
     *
     * @return PlayRTCConfig type
     */
    public static PlayRTCConfig createConfig() {
        // Each call returns a new configuration object.
        return PlayRTCConfigImpl.create();
    }

    /**
     * Create a new PlayRTC instance with settings.
     *
     * @param settings PlayRTCSettings instance
     * @param observer the PlayRTC observer
     * @return PlayRTC type
     * @throws UnsupportedPlatformVersionException if the platform version is not supported
     * @throws RequiredParameterMissingException if you ignore required parameters
     */
    public static PlayRTC newInstance(PlayRTCSettings settings, PlayRTCObserver observer)
            throws UnsupportedPlatformVersionException, RequiredParameterMissingException {
        // This overload takes PlayRTCSettings. createPlayRTC takes PlayRTCConfig. The compile-time
        // type of the argument picks the overload.
        return PlayRTCImpl.newInstance(settings, observer);
    }

    /**
     * Create a new PlayRTC instance with configuration.
     *
     * @param config PlayRTCConfig instance
     * @param observer the PlayRTC observer
     * @return PlayRTC type
     * @throws UnsupportedPlatformVersionException if the platform version is not supported
     * @throws RequiredParameterMissingException if you ignore required parameters
     */
    public static PlayRTC createPlayRTC(PlayRTCConfig config, PlayRTCObserver observer)
            throws UnsupportedPlatformVersionException, RequiredParameterMissingException {
        // Same factory as newInstance, but fed with a PlayRTCConfig built through createConfig.
        return PlayRTCImpl.newInstance(config, observer);
    }
}
