package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCLogConfig;
import com.weldano.playrtc.config.PlayRTCSettings;

/**
 * 로그 설정 정보를 구현한 클래스
 */
public class PlayRTCLogConfigImpl extends PlayRTCLogConfig {

    /**
     * 콘솔 로그 설정을 구현한 클래스
     */
    public class ConsoleLogConfigImpl extends ConsoleLogConfig {

        /**
         * The default is WARN.
         */
        private int level = PlayRTCSettings.WARN;

        public ConsoleLogConfigImpl() {

        }

        public final int getLevel() {
            return this.level;
        }

        @Override
        public void setLevel(int level) {
            this.level = level;
        }
    }

    /**
     * 파일 로그 설정을 구현한 클래스
     */
    public class FileLogConfigImpl extends FileLogConfig {

        private int level = PlayRTCSettings.WARN;
        private int rolling = 10;
        /**
         * This stays null until setLogPath is called.
         */
        private String logPath = null;

        public FileLogConfigImpl() {

        }

        public final int getLevel() {
            return this.level;
        }

        public final int getRolling() {
            return this.rolling;
        }

        public final String getLogPath() {
            return this.logPath;
        }

        @Override
        public void setLevel(int level) {
            this.level = level;
        }

        @Override
        public void setLogPath(String pathname) {
            this.logPath = pathname;
        }

        @Override
        public void setRolling(int roll) {
            this.rolling = roll;
        }
    }

    /**
     * 기본 생성자
     */
    public PlayRTCLogConfigImpl() {
        // Both are inner classes, so they can only be created with an enclosing
        // PlayRTCLogConfigImpl.
        console = new ConsoleLogConfigImpl();
        file = new FileLogConfigImpl();
    }

    /**
     * 입력된 로그 레벨에 해당하는 문자열 값을 반환한다. 입력된 로그 레벨이 정의되지 않은 값인 경우 "NONE"을 반환한다
     *
     * @param level  문자열을 확인할 로그 레벨
     * @return 로그 레벨에 해당하는 문자열
     */
    public static String levelName(int level) {
        
        String name = "";
        switch(level) {
                
            // The numbers 2 to 6 equal the android.util.Log priority constants VERBOSE through
            // ERROR.
            case PlayRTCSettings.VERBOSE:
                name = "VERBOSE";
                break;
            case PlayRTCSettings.DEBUG:
                name = "DEBUG";
                break;
            case PlayRTCSettings.INFO:
                name = "INFO";
                break;
            case PlayRTCSettings.WARN:
                name = "WARN";
                break;
            case PlayRTCSettings.ERROR:
                name = "ERROR";
                break;
            // Any level outside 2 to 6, such as 0, 1 or 7, gives "NONE".
            default:
                name = "NONE";
                break;
        }
        
        return name;
    }
}
