/*
 * Holds logging options: a console level, a file level with path and rolling count, a cache path,
 * two retry delays and a service helper reference. The console and file groups are inner classes
 * tied to this instance, and both levels start at PlayRTCSettings.DEBUG. getLogLevel turns the
 * PlayRTCSettings level numbers into names for printed output.
 */
package com.weldano.playrtc.config;

import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;

/**
 * Log 기능에 대한 설정값 담고 있는 class
 *
 */
public class LogSetting {
    /**
     * Public fields, so callers reach the groups directly as log.console and log.file.
     */
    public ConsoleLog console = new ConsoleLog();
    public FileLog file = new FileLog();

    private PlayRTCServiceHelperAdapter serviceHelper = null;
    private String cachePath = null;
    /**
     * Defaults are 500 and 10 * 1000 = 10000; this class only stores them and applies no unit.
     */
    private long retryQueueDelays = 500;
    private long retryCacheDelays = 10 * 1000;

    public LogSetting() {
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * Values outside the five constants, such as 0 or 7, return "NONE".
     */
    public String getLogLevel(int logLevel) {
        if (logLevel == PlayRTCSettings.VERBOSE) {
            return "VERBOSE";
        } else if (logLevel == PlayRTCSettings.DEBUG) {
            return "DEBUG";
        } else if (logLevel == PlayRTCSettings.INFO) {
            return "INFO";
        } else if (logLevel == PlayRTCSettings.WARN) {
            return "WARN";
        } else if (logLevel == PlayRTCSettings.ERROR) {
            return "ERROR";
        } else {
            return "NONE";
        }
    }

    public long getRetryCacheDelays() {
        return retryCacheDelays;
    }

    public long getRetryQueueDelays() {
        return retryQueueDelays;
    }

    public PlayRTCServiceHelperAdapter getServiceHelper() {
        return serviceHelper;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setRetryCacheDelays(long retryCacheDelays) {
        this.retryCacheDelays = retryCacheDelays;
    }

    public void setRetryQueueDelays(long retryQueueDelays) {
        this.retryQueueDelays = retryQueueDelays;
    }

    public void setServiceHelper(PlayRTCServiceHelperAdapter serviceHelper) {
        this.serviceHelper = serviceHelper;
    }

    public class ConsoleLog {
        private int level = PlayRTCSettings.DEBUG;

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }
    }

    public class FileLog {
        /**
         * Stays null until setLogPath is called, and PlayRTCSettings.toPrintString then prints it
         * as "null".
         */
        private String logPath = null;
        private int level = PlayRTCSettings.DEBUG;
        /**
         * Default count of 10; this class stores it without checking the range.
         */
        private int rolling = 10;

        public int getLevel() {
            return level;
        }

        public String getLogPath() {
            return logPath;
        }

        public int getRolling() {
            return rolling;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void setLogPath(String logPath) {
            this.logPath = logPath;
        }

        public void setRolling(int rolling) {
            this.rolling = rolling;
        }
    }
}
