/*
 * Static logging front end over android.util.Log with a single process-wide threshold. Every
 * public level method passes to writeLog, which drops the message when its level is below the
 * threshold, formats it with MessageFormat and writes it under the matching Log priority. Without
 * a throwable the text is written in pieces of at most 500 characters; with one, the whole text
 * goes out in one call together with the stack trace.
 */
package com.cybeto.sdk.common.util;

import android.util.Log;

import com.cybeto.sdk.common.NonObfuscatable;

import java.text.MessageFormat;

public final class Logger implements NonObfuscatable {

    public static enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    public static void debug(String tag, String format, Object... args) {
        writeLog(tag, Level.DEBUG, null, format, args);
    }

    public static void debug(String tag, Throwable throwable, String format,
            Object... args) {
        writeLog(tag, Level.DEBUG, throwable, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        writeLog(tag, Level.INFO, null, format, args);
    }

    public static void info(String tag, Throwable throwable, String format,
            Object... args) {
        writeLog(tag, Level.INFO, throwable, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        writeLog(tag, Level.WARN, null, format, args);
    }

    public static void warn(String tag, Throwable throwable, String format,
            Object... args) {
        writeLog(tag, Level.WARN, throwable, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        writeLog(tag, Level.ERROR, null, format, args);
    }

    public static void error(String tag, Throwable throwable, String format,
            Object... args) {
        writeLog(tag, Level.ERROR, throwable, format, args);
    }

    /**
     * Threshold shared by all callers; it is INFO by default, so DEBUG messages are dropped until
     * setLevel(Level.DEBUG) is called.
     */
    private static Level level = Level.INFO;

    public static Level getLevel() {
        return Logger.level;
    }

    public static void setLevel(Level level) {
        Logger.level = level;
    }

    /**
     * Equality is enough here because DEBUG has the lowest ordinal, so it is the only threshold at
     * which debug output is written.
     */
    public static boolean isDebugLevel() {
        return getLevel() == Level.DEBUG;
    }

    /**
     * True for thresholds DEBUG and INFO, which are exactly the cases in which writeLog keeps an
     * INFO message.
     */
    public static boolean isInfoLevel() {
        return getLevel().ordinal() <= Level.INFO.ordinal();
    }

    public static boolean isWarnLevel() {
        return getLevel().ordinal() <= Level.WARN.ordinal();
    }

    private static void writeLog(String tag, Level level,
            Throwable throwable, String format, Object... params) {
        // Example: with threshold WARN (ordinal 2), an INFO call (ordinal 1) returns here before
        // any formatting, while an ERROR call (ordinal 3) is written.
        if(level.ordinal() < getLevel().ordinal()) {
            return;
        }
        // MessageFormat fills {0}-style placeholders from params and treats single quotes as
        // quoting, so a literal apostrophe in format must be doubled.
        String msg = MessageFormat.format(format,params);
        final int chunkSize = 500;

        switch(level) {
            case DEBUG:
                // The throwable variant sends the full message in one call, so long messages are
                // not split on this path.
                if(throwable != null) {
                    Log.d(tag, msg, throwable);
                } else {
                    // Runs length/500 + 1 times with end clamped to the length: a 1200-character
                    // message is written as characters 0-500, 500-1000 and 1000-1200. The same
                    // loop repeats for the other levels below.
                    for(int i=0;i <=  msg.length()/chunkSize;i++){
                        int end = (i + 1) * chunkSize > msg.length() ? msg.length() : (i + 1) * chunkSize;
                        Log.d(tag,msg.substring(i*chunkSize,end));
                    }
                }
                break;
            case INFO:
                if(throwable != null) {
                    Log.i(tag, msg, throwable);
                } else {
                    for(int i=0;i <=  msg.length()/chunkSize;i++){
                        int end = (i + 1) * chunkSize > msg.length() ? msg.length() : (i + 1) * chunkSize;
                        Log.i(tag,msg.substring(i*chunkSize,end));
                    }
                }
                break;
            case WARN:
                if(throwable != null) {
                    Log.w(tag, msg, throwable);
                } else {
                    for(int i=0;i <=  msg.length()/chunkSize;i++){
                        int end = (i + 1) * chunkSize > msg.length() ? msg.length() : (i + 1) * chunkSize;
                        Log.w(tag,msg.substring(i*chunkSize,end));
                    }
                }
                break;
            case ERROR:
                if(throwable != null) {
                    Log.e(tag, msg, throwable);
                } else {
                    for(int i=0;i <=  msg.length()/chunkSize;i++){
                        int end = (i + 1) * chunkSize > msg.length() ? msg.length() : (i + 1) * chunkSize;
                        Log.e(tag,msg.substring(i*chunkSize,end));
                    }
                }
                break;
        }
    }

    // Prevent instantiation
    private Logger() {
    }
}
