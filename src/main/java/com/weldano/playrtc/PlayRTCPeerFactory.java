/*
 * MediaManager subclass that prepares WebRTC media from a PlayRTCEnvironment's configuration. On
 * construction it registers the configured ICE servers and enables video and audio according to
 * the config. It also routes WebRTC tracing to logcat at a severity derived from the console log
 * level. The environment must already hold a config, and its sections must be the Impl classes
 * cast to here, or construction throws.
 */
package com.weldano.playrtc;

import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.config.impl.PlayRTCAudioConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCICEServerConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.media.IceServerConfig;
import com.weldano.playrtc.media.MediaManager;

import java.util.EnumSet;
import java.util.LinkedList;

import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;

public final class PlayRTCPeerFactory extends MediaManager
{
    public PlayRTCPeerFactory(PlayRTCEnvironment environment)
    {
        super(environment);
        super.addIceServers(buildIceServerList(environment.getConfig()));

        final PlayRTCVideoConfigImpl video = (PlayRTCVideoConfigImpl) environment.getConfig().video;
        final PlayRTCAudioConfigImpl audio = (PlayRTCAudioConfigImpl) environment.getConfig().audio;
        final PlayRTCLogConfigImpl.ConsoleLogConfigImpl console = (PlayRTCLogConfigImpl.ConsoleLogConfigImpl) environment.getConfig().log.console;

        super.setMediaEnabled(video.isEnable(), audio.isEnable());

        // android logcat <-> peerconnection error code
        int level = console.getLevel();
        Logging.Severity severity = Logging.Severity.LS_INFO;
        // Maps the log levels to WebRTC severities: VERBOSE gives VERBOSE, DEBUG gives SENSITIVE,
        // WARN gives WARNING, ERROR gives ERROR. Any other level, INFO included, keeps INFO.
        if (level == PlayRTCSettings.VERBOSE)
            severity = Logging.Severity.LS_VERBOSE;
        else if (level == PlayRTCSettings.WARN)
            severity = Logging.Severity.LS_WARNING;
        else if (level == PlayRTCSettings.ERROR)
            severity = Logging.Severity.LS_ERROR;
        else if (level == PlayRTCSettings.DEBUG) {
            severity = Logging.Severity.LS_SENSITIVE;
        }

        // Tracing uses the default trace level; only the severity varies with the console setting.
        Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT), severity);
    }

    /**
     * Copies the configured servers into a new list, casting each element, so an element that is
     * not an IceServerConfig throws ClassCastException. An empty configuration yields an empty
     * list.
     */
    private static LinkedList buildIceServerList(final PlayRTCConfigImpl config) {
        final PlayRTCICEServerConfigImpl iceServers = (PlayRTCICEServerConfigImpl)config.iceServers;

        final LinkedList list = new LinkedList();
        final LinkedList serverConfig = iceServers.getIceServers();
        final int count = serverConfig.size();

        for (int i = 0; i < count; i++)
            list.add((IceServerConfig) serverConfig.get(i));

        return list;
    }

    public final PeerConnectionFactory getPeerConnectionFactory() {
        return super.factory;
    }

    /**
     * Builds the list from the config passed in rather than from the environment's stored config.
     */
    public final void setIceServers(final PlayRTCConfigImpl config) {
        super.setIceServers(buildIceServerList(config));
    }
}
