/*
 * Sends leveled log messages to Android's Log and drops any whose level is below the threshold
 * taken from the console config. Until configure runs, the threshold is LogAppender's default of
 * Log.DEBUG, so every level is printed.
 */
package com.weldano.playrtc.util.logging.appender;

import android.util.Log;

import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;

/**
 * 콘솔로그에 대한 정보를 제어합니다.
 */
public final class ConsoleAppender extends LogAppender {
	private PlayRTCLogConfigImpl.ConsoleLogConfigImpl config = null;
	
	public ConsoleAppender() {
		super();
	}
	
	/**
	 * Replaces both the config and the threshold, so a later call can raise or lower the level
	 * while the app runs.
	 */
	public final void configure(PlayRTCLogConfigImpl.ConsoleLogConfigImpl config) {
		this.config = config;
		level = config.getLevel();
	}
	
	public final void debug(String tag, String message) {
		if (Log.DEBUG >= level)
			Log.d(tag, message);
	}
	
	/**
	 * String.format runs only after the level check passes, so filtered calls skip formatting;
	 * with level Log.INFO (4), the check 3 >= 4 fails and nothing is printed.
	 */
	public final void debug(String tag, String message, Object... args) {
		if (Log.DEBUG >= level)
			Log.d(tag, String.format(message, args));
	}
	
	public final void info(String tag, String message) {
		if (Log.INFO >= level)
			Log.i(tag, message);
	}
	
	public final void info(String tag, String message, Object... args) {
		if (Log.INFO >= level)
			Log.i(tag, String.format(message, args));
	}
	
	public final void warn(String tag, String message) {
		if (Log.WARN >= level)
			Log.w(tag, message);
	}
	
	public final void warn(String tag, String message, Object... args) {
		if (Log.WARN >= level)
			Log.w(tag, String.format(message, args));
	}
	
	public final void error(String tag, String message) {
		if (Log.ERROR >= level)
			Log.e(tag, message);
	}
	
	public final void error(String tag, String message, Object... args) {
		if (Log.ERROR >= level)
			Log.e(tag, String.format(message, args));
	}
}
