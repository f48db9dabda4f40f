/*
 * Keeps a size-capped, in-memory history of debug and error lines and also writes them to Android
 * logcat. Each d or e call builds a level/tag/message line and passes it to addToLog. addToLog
 * masks secret JSON fields through filter and stores the line as a timestamped NccLog, and getLogs
 * dumps the whole history. The static list is shared by every caller, so the methods that change
 * or read it are synchronized.
 */
package com.vallavio.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class L {

	private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	public static final int MAX_LOG_COUNT = 500;
	public static final int MAX_LOG_BUFFER = 30;
	/**
	 * Capacity covers the 500 kept entries plus the 30-entry slack that addToLog lets build up
	 * before it trims.
	 */
	private static RangeList logs = new RangeList(MAX_LOG_COUNT + MAX_LOG_BUFFER);

	public static class RangeList extends ArrayList<NccLog>{

		public RangeList(int initialCapacity) {
			super(initialCapacity);
		}

		/**
		 * Widened from protected to public so addToLog can drop the oldest block of entries in one
		 * call.
		 */
		@Override
		public void removeRange(int fromIndex, int toIndex) {
			super.removeRange(fromIndex, toIndex);
		}
	};

	public static class NccLog {
		public long timestamp;
		public String msg;
		public NccLog(String m) {
			timestamp = System.currentTimeMillis();
			msg = m;
		}
		@Override
		public String toString() {
			Date d = new Date(timestamp);
			return dateFormat.format(d) + ":" + (timestamp%1000) + DIVIDER + msg + "\n";
		}
	};

	private final static String DIVIDER = "\t:\t";

	private final static String DEBUG = "DEBUG";
	private final static String ERROR = "ERROR";

	public static synchronized void addToLog(String logString) {
		// Trims once the size reaches 530: the oldest 30 entries go, leaving 500, so the list
		// never holds more than 530 after the add. A null message skips filter and is stored as
		// null.
		while (logs.size() > MAX_LOG_COUNT + MAX_LOG_BUFFER - 1) {
			logs.removeRange(0, MAX_LOG_BUFFER);
		}
		// keep secrets out of the stored log
		logs.add(new NccLog(logString == null ? null : filter(logString)));
	}

	public static synchronized String getLogs() {
		// ArrayList.toString wraps the entries in brackets and joins them with ", ". Because each
		// entry ends in a newline, every line after the first starts with ", ".
		return logs.toString();
	}

	private static final String regPassword = "\\\"password\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
	private static final String replacePassword = "\"password\" : \"******\"";

	private static final String regKeyData = "\\\"key-data\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
	private static final String replaceKeyData = "\"key-data\" : \"******\"";

	private static final String regKeyDataPem = "\\\"key-data-pem\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
	private static final String replaceKeyDataPem = "\"key-data-pem\" : \"******\"";

	private static final String regAuthToken = "\\\"authtoken\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
	private static final String replaceAuthToken = "\"authtoken\" : \"******\"";

	private static final String regRecoveryKeyData = "\\\"recovery-key-data\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
	private static final String replaceRecoveryKeyData = "\"recovery-key-data\" : \"******\"";

	private static final String regKeyValue = "\\\"key-value\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
	private static final String replaceKeyValue = "\"key-value\" : \"******\"";

	private static final String regIdentityPin = "\\\"identity-pin\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
	private static final String replaceIdentityPin = "\"identity-pin\" : \"******\"";

	private static final String regOwnerBackupLey = "\\\"owner-backup-key\\\"[ :]*[\\'\"][^\\'\"]*[\\'\"]";
	private static final String replaceOwnerBackupLey = "\"owner-backup-key\" : \"******\"";

	/**
	 * Each pattern matches a double-quoted field name, then any run of spaces and colons, then a
	 * value quoted with ' or " that contains no quote. The match is rewritten in a fixed spaced
	 * form, e.g. {"password":'abc'} becomes {"password" : "******"}. The closing quote must follow
	 * the name directly, so the key-data rule leaves "key-data-pem" and "recovery-key-data" alone.
	 */
	public static String filter(String msg) {
		return msg
				.replaceAll(regPassword, replacePassword)
				.replaceAll(regKeyData, replaceKeyData)
				.replaceAll(regKeyDataPem, replaceKeyDataPem)
				.replaceAll(regAuthToken, replaceAuthToken)
				.replaceAll(regRecoveryKeyData, replaceRecoveryKeyData)
				.replaceAll(regKeyValue, replaceKeyValue)
				.replaceAll(regIdentityPin, replaceIdentityPin)
				.replaceAll(regOwnerBackupLey, replaceOwnerBackupLey);
	}

	public static void d(String tag, String message) {
		addToLog(DEBUG + L.DIVIDER + tag + L.DIVIDER + message);
		// Every call is stored, filtered, in the history. Logcat receives the unfiltered message
		// in every state except RELEASE.
		switch (D.getState()) {
			case RELEASE:
				return;
			case RELEASE_FOR_QA:
			case DEBUG_PRODUCTION:
			case DEBUG_STAGING:
				Log.d(tag, message);
				return;
			default:
				Log.d(tag, message);
				return;
		}
	}

	public static void e(String tag, Throwable e) {
		StringWriter errors = new StringWriter();
		// The full stack trace is captured as text so it can be stored in the history like any
		// other line.
		e.printStackTrace(new PrintWriter(errors));
		addToLog(ERROR + L.DIVIDER + tag + L.DIVIDER + errors.toString());
		// Only the four listed states reach logcat; any other state leaves the error in the
		// history only.
		switch (D.getState()) {
			case RELEASE:
			case RELEASE_FOR_QA:
			case DEBUG_PRODUCTION:
			case DEBUG_STAGING:
				Log.e(tag, ERROR, e);
				return;
			default:
				return;
		}
	}

	public static void e(String tag, String message) {
		addToLog(ERROR + L.DIVIDER + tag + L.DIVIDER + message);
		// Same routing as the Throwable overload, but logcat gets the message prefixed with "ERROR
		// ".
		switch (D.getState()) {
			case RELEASE:
			case RELEASE_FOR_QA:
			case DEBUG_PRODUCTION:
			case DEBUG_STAGING:
				Log.e(tag, "ERROR " + message);
				return;
			default:
				return;
		}
	}
}
