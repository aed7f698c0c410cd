package com.weldano.playrtc.util.logging.appender;

import android.util.Log;

/**
 * 로그 Appender에 대한 정보를 제어하는 추상 클래스입니다.
 *
 */
abstract class LogAppender {
	/**
	 * Lowest Android log priority written. DEBUG lets debug and above through until a config
	 * replaces it.
	 */
	protected int level = Log.DEBUG;
}
