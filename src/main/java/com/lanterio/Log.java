/*
 * Static logger that sends every message to Logcat and, when the "pref_debug_log" shared
 * preference is true, also appends it with a timestamp and level prefix to a text file in the
 * storage directory. Each public level method joins its arguments into one string and passes a
 * context to writeFile. That context is either explicit or the one stored by setContext or
 * setServiceContext. writeFile rotates the file into .1 and .2 archives once it reaches 5,000,000
 * bytes. Separately, tailLogcat and stopLogcat start and stop a logcat process whose output and
 * error streams are copied to files by two LogcatThread readers. The static process field lets
 * only one such capture run at a time.
 */
package com.lanterio;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Set of function for formating and printing log message to log file and Logcat
 */

public final class Log {
    /**
     * Logcat tag for every message; setContext and setServiceContext overwrite it with the package
     * name.
     */
    public static String TAG = "Wavi ";

    /**
     * Reader for the logcat process output; set by tailLogcat and cleared by stopLogcat.
     */
    private static LogcatThread streamReader;
    private static LogcatThread errStreamReader;
    /**
     * While non-null, tailLogcat returns at once, so only one capture runs; stopLogcat clears it.
     */
    private static Process process;

    /**
     * Shared by all threads, including LogcatThread readers; SimpleDateFormat is not thread-safe,
     * so getFormattedDateTime locks on it.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Written between the timestamp and the message text; the "f" methods reuse ERROR.
     */
    private final static String DEBUG     = "DEBUG - ";
    private final static String INFO      = "INFO - ";
    private final static String WARN      = "WARN - ";
    private final static String ERROR     = "ERROR - ";

    /**
     * When both stored contexts are set, getLogfile and writeFile use mContext before
     * mServiceContext.
     */
    private static Context mContext;
    private static Context mServiceContext;

    /**
     * Computed once from the first usable context and reused afterwards, so later contexts never
     * change the path.
     */
    private static String  logFile;

    /**
     * Context-less variants pass mContext, and writeFile falls back to mServiceContext when it is
     * null.
     */
    public static void i(Object... message) {
        android.util.Log.i(TAG, toString(message));
        writeFile(mContext, INFO, toString(message));
    }

    /**
     * The throwable goes only to Logcat, which adds its stack trace; the file line gets just the
     * message text.
     */
    public static void i(Throwable e, Object... message) {
        android.util.Log.i(TAG, toString(message), e);
        writeFile(mContext, INFO, toString(message));
    }

    public static void d(Object... message) {
        android.util.Log.d(TAG, toString(message));
        writeFile(mContext, DEBUG, toString(message));
    }

    public static void d(Throwable e, Object... message) {
        android.util.Log.d(TAG, toString(message), e);
        writeFile(mContext, DEBUG, toString(message));
    }

    public static void w(Object... message) {
        android.util.Log.w(TAG, toString(message));
        writeFile(mContext, WARN, toString(message));
    }

    public static void w(Throwable e, Object... message) {
        android.util.Log.w(TAG, toString(message), e);
        writeFile(mContext, WARN, toString(message));
    }

    public static void e(Object... message) {
        android.util.Log.e(TAG, toString(message));
        writeFile(mContext, ERROR, toString(message));
    }

    public static void e(Throwable e, Object... message) {
        android.util.Log.e(TAG, toString(message), e);
        writeFile(mContext, ERROR, toString(message));
    }

    /**
     * Logs at error priority in both Logcat and the file, exactly like e.
     */
    public static void f(Object... message) {
        android.util.Log.e(TAG, toString(message));
        writeFile(mContext, ERROR, toString(message));
    }

    public static void f(Throwable e, Object... message) {
        android.util.Log.e(TAG, toString(message), e);
        writeFile(mContext, ERROR, toString(message));
    }

    /**
     * Context variants use the given context for the preference lookup and the file path; a null
     * context falls back to the stored ones.
     */
    public static void i(Context context, Object... message) {
        android.util.Log.i(TAG, toString(message));
        writeFile(context, INFO, toString(message));
    }

    public static void i(Context context, Throwable e, Object... message) {
        android.util.Log.i(TAG, toString(message), e);
        writeFile(context, INFO, toString(message));
    }

    public static void d(Context context, Object... message) {
        android.util.Log.d(TAG, toString(message));
        writeFile(context, DEBUG, toString(message));
    }

    public static void d(Context context, Throwable e, Object... message) {
        android.util.Log.d(TAG, toString(message), e);
        writeFile(context, DEBUG, toString(message));
    }

    public static void w(Context context, Object... message) {
        android.util.Log.w(TAG, toString(message));
        writeFile(context, WARN, toString(message));
    }

    public static void w(Context context, Throwable e, Object... message) {
        android.util.Log.w(TAG, toString(message), e);
        writeFile(context, WARN, toString(message));
    }

    public static void e(Context context, Object... message) {
        android.util.Log.e(TAG, toString(message));
        writeFile(context, ERROR, toString(message));
    }

    public static void e(Context context, Throwable e, Object... message) {
        android.util.Log.e(TAG, toString(message), e);
        writeFile(context, ERROR, toString(message));
    }

    public static void f(Context context, Object... message) {
        android.util.Log.e(TAG, toString(message));
        writeFile(context, ERROR, toString(message));
    }

    public static void f(Context context, Throwable e, Object... message) {
        android.util.Log.e(TAG, toString(message), e);
        writeFile(context, ERROR, toString(message));
    }

    /**
     * Joins arguments with no separator, so ("x=", 3) gives "x=3"; null elements become "null" and
     * no arguments give "".
     */
    private static String toString(Object... message) {
        StringBuilder sb = new StringBuilder();
        for (Object o : message) {
            sb.append(o);
        }
        return sb.toString();
    }

    /**
     * Stored contexts take priority over the argument, which is used only when neither is set;
     * returns null if no context is available. The path is returned even when file logging is
     * switched off.
     */
    public static String getLogfile(Context context) {
        if (mContext != null) {
            context = mContext;
        } else if (mServiceContext != null) {
            context = mServiceContext;
        }


        if (context == null) {
            return null;
        }

        if (TextUtils.isEmpty(logFile)) {
            // Path is "<storage dir>/<package name>.txt".
            logFile = WaviUtils.getStorageDirectory(context) + "/" +
                    context.getPackageName() + ".txt";
        }

        return logFile;
    }

    /**
     * The context must be non-null, since getPackageName is called on it.
     */
    public static void setContext(Context context) {
        TAG = context.getPackageName();
        mContext = context;
    }
    public static void setServiceContext(Context context) {
        TAG = context.getPackageName();
        mServiceContext = context;
    }

    private static void writeFile(Context context, String msgType, String msg) {
        // With no context at all, messages reach Logcat only; this is the case until setContext or
        // setServiceContext has been called.
        if (context == null && mContext == null && mServiceContext == null) {
            return;
        }

        if (context == null) {
            context = mContext;
        }

        if (context == null) {
            context = mServiceContext;
        }

        // Read on every call, so toggling the preference takes effect from the next message; it
        // defaults to off.
        boolean enableLog = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_debug_log", false);
        if (!enableLog) return;

        if (TextUtils.isEmpty(logFile)) {
            logFile = WaviUtils.getStorageDirectory(context) + "/" +
                    context.getPackageName() + ".txt";
        }

        // Ensures the directory exists; if creation fails, opening the stream below throws and is
        // caught.
        if (!new File(logFile).getParentFile().exists()) {
            new File(logFile).getParentFile().mkdirs();
        }
        try {
            File file = new File(logFile);
            // Rotation at 5,000,000 bytes: app.2.txt is deleted, app.1.txt becomes app.2.txt, and
            // app.txt becomes app.1.txt. The append below then starts a new app.txt, so at most
            // three files exist.
            if (file.exists() && file.length() >= 5000000) {
                String archFile2Name = logFile.replace(".txt", ".2.txt");
                File archFile2 = new File(archFile2Name);
                if (archFile2.exists()) {
                    archFile2.delete();
                }
                String archFile1Name = logFile.replace(".txt", ".1.txt");
                File archFile1 = new File(archFile1Name);
                if (archFile1.exists()) {
                    archFile1.renameTo(archFile2);
                }

                file.renameTo(archFile1);
            }

            OutputStream os;
            // Append mode; the stream is opened and closed for each message, so no handle is held
            // between calls.
            os = new BufferedOutputStream(new FileOutputStream(logFile, true));
            try {
                String time = getFormattedDateTime();
                // Line format is "<time> - <LEVEL> - <message>", using the platform default
                // charset.
                os.write(new String(time + " - " + msgType + msg + "\n").getBytes());
                os.flush();
            } finally {
                os.close();
            }
        }
        catch(FileNotFoundException fnfe) {
            android.util.Log.e(TAG, "Log Error: FileNotFound");
        }
        catch(IOException ioe) {
            android.util.Log.e(TAG, "Log Error: IO");
        } catch (Exception e) {
            android.util.Log.e(TAG, "Log Error: " + e.getClass() + " - " + e.getMessage());
        }
    }

    // Only reads the preference; the result is not used.
    private static void enableLog(Context context, boolean enableForTagsPrefixedByWaviOnly) {
        if (enableForTagsPrefixedByWaviOnly) {
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_debug_log", true);
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_debug_log", false);
        }
    }

    /**
     * Formats the current time in the default locale; it is also used by LogcatThread, hence the
     * lock.
     */
    public static String getFormattedDateTime()
    {
        synchronized (simpleDateFormat) {
            return simpleDateFormat.format(new Date());
        }
    }

    public static void tailLogcat(Context context, String tag, String level) {
        // A second call while a capture is running does nothing until stopLogcat clears process.
        if (process != null) return;

        try {
            // Base name is the start time under a directory named after the package; the two
            // readers add ".logcat.txt" and ".error.txt".
            String logcatFile = WaviUtils.getStorageDirectory(context) + "/" +
                    context.getPackageName() + "/" +
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

            new File(logcatFile).getParentFile().mkdirs();

            int pid = android.os.Process.myPid();
            // Runs "logcat" with no filter arguments.
            process = Runtime.getRuntime().exec(
                    new String[] {
                            "logcat"
                    });

            // Each stream gets its own reader thread, so neither pipe is left undrained.
            streamReader = new LogcatThread(
                    process.getInputStream(), context, logcatFile + ".logcat.txt");
            streamReader.start();

            errStreamReader = new LogcatThread(
                    process.getErrorStream(), context, logcatFile + ".error.txt");
            errStreamReader.start();

        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Each step has its own try, so a failure in one step does not skip the others; readers are
     * signalled before the process is destroyed.
     */
    public static void stopLogcat() {
        try {
            if (streamReader != null) {
                // finish only sets a flag, which the reader checks before each read.
                streamReader.finish();
                streamReader = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (errStreamReader != null) {
                errStreamReader.finish();
                errStreamReader = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (process != null) {
                process.destroy();
                // Clearing the field lets a later tailLogcat start a new capture.
                process = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
