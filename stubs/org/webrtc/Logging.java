// Part of an in-process stand-in for the WebRTC engine (org.webrtc); no native code, no media.
package org.webrtc;

import java.util.EnumSet;

public class Logging {
    public enum TraceLevel { TRACE_DEFAULT }

    public enum Severity { LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR }

    static volatile Severity severity = Severity.LS_INFO;

    /**
     * Path and levels are ignored and nothing is written; only the severity is stored.
     */
    public static void enableTracing(String path, EnumSet<TraceLevel> levels, Severity severity) {
        Logging.severity = severity;
    }
}
