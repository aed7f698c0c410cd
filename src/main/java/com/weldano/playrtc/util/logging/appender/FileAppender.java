/*
 * Writes leveled log lines to a per-day file under the configured folder. open must run first: it
 * stores the config and level, deletes files older than the rolling window, and opens today's
 * yyyyMMdd.log for appending. Until then writer is null and every write returns false. Each level
 * method filters against level, builds a timestamped line with formatLine, and passes it to
 * writeLine, which shares the writer with closeWriter under the writer's own lock.
 */
package com.weldano.playrtc.util.logging.appender;

import android.text.TextUtils;
import android.util.Log;

import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 파일 로그에 대한 정보를 제어합니다.
 */
public final class FileAppender extends LogAppender {
	private FileWriter writer = null;
	private PlayRTCLogConfigImpl.FileLogConfigImpl config = null;
	private Date currentDate = null;
	
	public FileAppender() {
		super();
	}
	
	/**
	 * Produces lines of the form "time [LEVEL] [tag] message" ending in a newline, with time
	 * formatted to milliseconds.
	 */
	private static String formatLine(String level, String tag, Date date, String message) {
		String time = "";
		if (TextUtils.isEmpty("yyyy-MM-dd HH:mm:ss.SSS"))
			time = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(date);
		else
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.KOREA).format(date);
		return String.format("%s [%s] [%s] %s\n", time, level, tag, message);
	}
	
	/**
	 * 로그 폴더를 준비하고, 보관 일수보다 오래된 로그 파일을 삭제합니다.
	 */
	private boolean cleanOldLogs(String dir) {
		if (dir != null && !dir.isEmpty()) {
			File path = new File(dir);
			if (!path.exists())
				path.mkdirs();
			
			File[] files = path.listFiles();
			if (files != null && files.length != 0) {
				int count = files.length;
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
				GregorianCalendar calendar = new GregorianCalendar();
				// The cutoff is today moved back by config.getRolling() days, in yyyyMMdd form.
				// With rolling 3, a file named for four days ago sorts before the cutoff and is
				// deleted, while one named for three days ago is kept. config must already be set,
				// which open does before calling here.
				calendar.add(GregorianCalendar.DATE, -1 * config.getRolling());
				String datecode = df.format(calendar.getTime());
				for (int i = 0; i < count; i++) {
					File f = files[i];
					// Stripping ".log" leaves the yyyyMMdd stem that open uses for file names, and
					// those stems sort as strings in date order.
					String code = f.getName().replace(".log", "");
					if (code.compareTo(datecode) < 0)
						f.delete();
				}
				// Returns true when the folder held files. For an empty folder the result is
				// whether the folder exists after mkdirs. A null or empty dir gives false, so open
				// then opens nothing.
				return true;
			}
			return path.exists();
		}
		return false;
	}
	
	private boolean writeLine(String message) {
		FileWriter lock = writer;
		if (lock == null)
			return false;
		
		// closeWriter locks the same object. An IOException is printed and reported as false.
		// Each line is flushed, so lines written before a crash are in the file.
		synchronized (lock) {
			try {
				if (writer == null)
					return false;
				writer.write(message);
				writer.flush();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public final void closeWriter() {
		if (writer != null) {
			try {
				// Takes the same lock that writeLine takes, so a close cannot interleave with a
				// line being written; writeLine checks writer for null again inside the lock.
				synchronized (writer) {
					writer.close();
					writer = null;
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * 설정을 적용하고 로그 폴더에 오늘 날짜의 로그 파일을 추가 모드로 엽니다.
	 * @param config
	 */
	public final void open(PlayRTCLogConfigImpl.FileLogConfigImpl config) {
		this.config = config;
		level = config.getLevel();
		
		currentDate = new Date();
		String dir = config.getLogPath();
		// On false (no path, or the folder could not be kept), any previous writer is left as it
		// is and no new file is opened.
		if (cleanOldLogs(dir)) {
			File path = new File(dir);
			String name = null;
			if (dir != null && path.exists()) {
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
				name = String.format("%s%s%s.log", dir, File.separator, df.format(currentDate));
			}
			
			if (name != null) {
				// Closes the old file first, so calling open again switches the output to the file
				// for the current date.
				closeWriter();
				try {
					// The true flag appends, so reopening on the same day keeps earlier lines. On
					// failure writer stays null, and later lines are dropped because writeLine
					// returns false.
					writer = new FileWriter(name, true);
				} catch (IOException e) {
					e.printStackTrace();
					writer = null;
				}
			}
		}
	}
	
	/**
	 * The constants order as DEBUG < INFO < WARN < ERROR, so with level Log.WARN only warn and
	 * error lines reach the file; the args variants format only after this check.
	 */
	public final void debug(String tag, String message) {
		if (Log.DEBUG >= level)
			writeLine(formatLine("DEBUG", tag, new Date(), message));
	}
	
	public final void debug(String tag, String message, Object... args) {
		if (Log.DEBUG >= level)
			writeLine(formatLine("DEBUG", tag, new Date(), String.format(message, args)));
	}
	
	public final void info(String tag, String message) {
		if (Log.INFO >= level)
			writeLine(formatLine("INFO", tag, new Date(), message));
	}
	
	public final void info(String tag, String message, Object... args) {
		if (Log.INFO >= level)
			writeLine(formatLine("INFO", tag, new Date(), String.format(message, args)));
	}
	
	public final void warn(String tag, String message) {
		if (Log.WARN >= level)
			writeLine(formatLine("WARN", tag, new Date(), message));
	}
	
	public final void warn(String tag, String message, Object... args) {
		if (Log.WARN >= level)
			writeLine(formatLine("WARN", tag, new Date(), String.format(message, args)));
	}
	
	public final void error(String tag, String message) {
		if (Log.ERROR >= level)
			writeLine(formatLine("ERROR", tag, new Date(), message));
	}
	
	public final void error(String tag, String message, Object... args) {
		if (Log.ERROR >= level)
			writeLine(formatLine("ERROR", tag, new Date(), String.format(message, args)));
	}
}
