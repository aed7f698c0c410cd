package com.weldano.playrtc.util.logging;

import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.util.logging.appender.ConsoleAppender;
import com.weldano.playrtc.util.logging.appender.FileAppender;
import com.weldano.playrtc.util.logging.appender.HttpAppender;

/**
 * Logging 기능을 제공하는 클래스입니다.<br>
 * PlayRTCSDK에서 출력하는 로깅에 대한 Level기반 로깅 정책 수립이 가능합니다.
 *
 */
public final class PlayRTCLogger {
	/**
	 * Each appender stays null until configure or setHttpAdapter creates it. Every logging method
	 * checks for null, so calls made before that are dropped without output.
	 */
	private static ConsoleAppender consoleAppender = null;
	private static FileAppender fileAppender = null;
	private static HttpAppender httpAppender = null;
	
	public final static ConnectReport newConnectReport() {
		return new ConnectReport();
	}
	/**
	 * 지정한 대상에만 Info Level 로그를 출력합니다.
	 * @param target 0x02 비트는 콘솔, 0x01 비트는 파일
	 * @param tag
	 * @param message
	 */
	public final static void infoTo(byte target, String tag, String message) {
		// target is a bit mask: 0x03 writes to both, 0x02 to console only, 0x01 to file only, and
		// 0x00 to nowhere.
		if ((target & 0x02) == 0x02 && consoleAppender != null)
			consoleAppender.info(tag, message);
		if ((target & 0x01) == 0x01 && fileAppender != null)
			fileAppender.info(tag, message);
	}
	/**
	 * 지정한 대상에만 Debug Level 로그를 Format 형태로 출력합니다.
	 * @param target 0x02 비트는 콘솔, 0x01 비트는 파일
	 * @param tag
	 * @param message
	 * @param args
	 */
	public final static void debugTo(byte target, String tag, String message, Object... args) {
		if ((target & 0x02) == 0x02 && consoleAppender != null)
			consoleAppender.debug(tag, message, args);
		if ((target & 0x01) == 0x01 && fileAppender != null)
			fileAppender.debug(tag, message, args);
	}
	/**
	 * 로그 설정에 따라 콘솔 Appender를 구성하고, 로그 경로가 있으면 파일 Appender를 엽니다.
	 * @param config
	 */
	public final static void configure(PlayRTCLogConfigImpl config) {
		// The console appender is created once, and each later call only reconfigures its level.
		if (consoleAppender == null)
			consoleAppender = new ConsoleAppender();
		consoleAppender.configure((PlayRTCLogConfigImpl.ConsoleLogConfigImpl)config.console);
		
		PlayRTCLogConfigImpl.FileLogConfigImpl fc = (PlayRTCLogConfigImpl.FileLogConfigImpl)config.file;
		// The file appender opens only when a log path is set. With a null path, an earlier file
		// appender keeps its current writer. A repeated call reuses the same FileAppender, and its
		// open closes the earlier writer before creating a new one.
		if (fc.getLogPath() != null) {
			if (fileAppender == null)
				fileAppender = new FileAppender();
			fileAppender.open(fc);
		}
	}
	public static void setHttpAdapter(PlayRTCServiceHelperAdapter adapter) {
		// Created lazily. A null adapter leaves the previous adapter in place.
		if (httpAppender == null)
			httpAppender = new HttpAppender();
		httpAppender.setAdapter(adapter);
	}
	public static void sendHttpLog(String logs) {
		// Until setHttpAdapter has been called, logs passed here are dropped.
		if (httpAppender != null)
			httpAppender.sendLog(logs);
	}
	/**
	 * Debug Level 로그를 출력하는 메서드입니다.<br>
	 * Debug레벨로 로깅하면, Console과 File 두곳에 Debug에 대한 설정을 참고하여 출력하게 됩니다.<br>
	 * 다만, Debug Logger에 어떠한 Level을 설정했느냐에 따라서 출력여부가 현재 설정확인이 필요합니다.
	 *
	 * @param tag 해당 로그를 식별할 수 있는 태그
	 * @param message 로그
	 */
	public final static void debug(String tag, String message) {
		// The message is passed unformatted. Use debugTo for the format-argument form.
		if (consoleAppender != null)
			consoleAppender.debug(tag, message);
		if (fileAppender != null)
			fileAppender.debug(tag, message);
	}
	
	/**
	 * Info Level 로그를 출력하는 메서드입니다. Format에 대한 출력이 가능합니다.<br>
	 * 사용하는 방법은 C스타일형태와 Java스타일이 같습니다. (%s,%d등..)
	 *
	 * @param tag 해당 로그를 식별할 수 있는 태그
	 * @param message 로그
	 * @param args 가변인자값
	 */
	public final static void info(String tag, String message, Object... args) {
		// Formatting happens inside each appender and only after its level check, so filtered
		// messages are never formatted.
		if (consoleAppender != null)
			consoleAppender.info(tag, message, args);
		if (fileAppender != null)
			fileAppender.info(tag, message, args);
	}
	
	public final static FileReport newFileReport() {
		return new FileReport();
	}
	/**
	 * WARNING Level 로그를 출력하는 메서드입니다. 
	 * 
	 * @param tag 해당 로그를 식별할 수 있는 태그
	 * @param message 로그
	 */
	public final static void warn(String tag, String message) {
		if (consoleAppender != null)
			consoleAppender.warn(tag, message);
		if (fileAppender != null)
			fileAppender.warn(tag, message);
	}
	/**
	 * WARNING Level 로그를 출력하는 메서드입니다. Format에 대한 출력이 가능합니다.<br>
	 * 사용하는 방법은 C스타일형태와 Java스타일이 같습니다. (%s,%d등..)
	 *
	 * @param tag 해당 로그를 식별할 수 있는 태그
	 * @param message 로그
	 * @param args 가변인자값
	 */
	public final static void warn(String tag, String message, Object... args) {
		if (consoleAppender != null)
			consoleAppender.warn(tag, message, args);
		if (fileAppender != null)
			fileAppender.warn(tag, message, args);
	}
	
	/**
	 * 현재 파일 로깅에 대한 마지막 기록을 완료하고 파일을 닫습니다.
	 */
	public final static void closeFileLog() {
		// After this, file lines are dropped until configure opens a file again.
		if (fileAppender != null)
			fileAppender.closeWriter();
	}
	
	/**
	 * ERROR Level 로그를 출력하는 메서드입니다.
	 * 
	 * @param tag 해당 로그를 식별할 수 있는 태그
	 * @param message 로그
	 */
	public final static void error(String tag, String message) {
		if (consoleAppender != null)
			consoleAppender.error(tag, message);
		if (fileAppender != null)
			fileAppender.error(tag, message);
	}
	
	/**
	 * Error Level 로그를 출력하는 메서드입니다. Format에 대한 출력이 가능합니다.<br>
	 * 사용하는 방법은 C스타일형태와 Java스타일이 같습니다. (%s,%d등..)
	 *
	 * @param tag 해당 로그를 식별할 수 있는 태그
	 * @param message 로그
	 * @param args 가변인자값
	 */
	public final static void error(String tag, String message, Object... args) {
		if (consoleAppender != null)
			consoleAppender.error(tag, message, args);
		if (fileAppender != null)
			fileAppender.error(tag, message, args);
	}
}
