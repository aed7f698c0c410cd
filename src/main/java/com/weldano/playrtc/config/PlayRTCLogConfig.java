package com.weldano.playrtc.config;

/**
 * 로그 설정과 관련된 정보 입력 Class
 *
 */

public abstract class PlayRTCLogConfig {
    /**
     * console and file are not assigned here and stay null unless a subclass sets them. Their
     * types are inner classes, so each needs an enclosing PlayRTCLogConfig.
     */
    public ConsoleLogConfig console;
    public FileLogConfig file;

    /**
     * Levels rise from VERBOSE (2) to ERROR (6), so a higher level prints fewer logs. For example,
     * WARN (5) keeps only WARN and ERROR.
     */
    public abstract class ConsoleLogConfig {
        /**
         * Console log level 을 설정 한다. 설정한 로그 level 이상의 로그가 출력된다. PlayRTCSettings 에 정의된 설정값을 사용한다.
         *
         * @param level PlayRTCSettings.VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6)
         */
        public abstract void setLevel(int level);
    }

    public abstract class FileLogConfig {

        /**
         * File log level 을 설정 한다. 설정한 로그 level 이상의 로그가 출력된다. PlayRTCSettings 에 정의된 설정값을 사용한다.
         *
         * @param level VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6)
         */
        public abstract void setLevel(int level);

        /**
         * 로그 출력되는 경로를 저장한다.
         *
         * @param logPath 로그 파일이 생성될 폴더 경로
         */
        public abstract void setLogPath(String logPath);

        /**
         * 로그 파일 생성 및 보관 개수를 설정한다.
         * 
         * @param rolling 보관할 로그 파일 개수
         */
        public abstract void setRolling(int rolling);
    }
}
