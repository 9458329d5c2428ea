/*
 * Dumps the device's logcat into a single text file under the app cache directory and hands the
 * file path back on the main thread. readLogs queues collectLogs on a single-thread executor, so
 * collections run one at a time in call order. collectLogs prepares or truncates the file, runs
 * logcat, drops known noisy lines, buffers everything in memory and writes it in one append. The
 * shared mLogFile field carries the result from collectLogs to readLogs and is null after any
 * failure. File name, prefix and log level are read from their fields when each collection runs.
 */
package com.talsatra.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talsatra.common.BaseTalsaTraApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Reads Logcat device logs into a log file.<br/>
 * <b>Note:</b> does not write directly to the file but writes into memory and then writes at once.
 * <p>
 * Stores the logs in the app's <b>cache dir</b>.
 * <b>Note:</b> uses a single thread executor so collections don't overlap.
 */

public class LogReader {

    private static final String LOG_TAG = "LogReader";
    /**
     * Resolved once, at class load, from the application context's cache directory.
     */
    private static final File ROOT_DIR = BaseTalsaTraApplication.getContext().getCacheDir();
    private static final String LOGS_DIR = "logs";
    private static final String DEF_PREFIX = "";
    private static final String DEF_FILE_NAME = "log_file.txt";
    /**
     * Formatted with the level letter; with VERBOSE it becomes "logcat -d -v threadtime *:V",
     * where -d makes logcat dump the current buffer and exit instead of streaming.
     */
    private static final String LOGCAT_READ_CMD = "logcat -d -v threadtime *:%s";
    private static final LogType DEF_LOG_TYPE = LogType.VERBOSE;
    /**
     * Any logcat line containing one of these substrings is dropped from the file.
     */
    private static final String[] SPAM_LOGS = {"Exiting without computing LS fit after RANSAC", "generic::internal: No point hit."};

    private static final LogReader msInstance = new LogReader();

    private Executor mExecutor = Executors.newSingleThreadExecutor();
    private LogType mLogType = DEF_LOG_TYPE;
    private String mLogFilePrefix = DEF_PREFIX;
    private String mFileName = DEF_FILE_NAME;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private File mLogFile;

    public static LogReader getInstance() {
        return msInstance;
    }

    private LogReader() {
    }

    public void readLogs(OnLogsCollectedListener onLogsCollectedListener) {
        Log.d(LOG_TAG, "readLogs() ");

        mExecutor.execute(() -> {
            collectLogs();
            // Copied into a local before posting so the main-thread callback keeps this run's file
            // even if a later queued collection replaces mLogFile.
            File logFile = mLogFile;

            if (onLogsCollectedListener != null && logFile != null) {
                // The listener runs on the main thread after a successful collection, with the path
                // of the file just written.
                mHandler.post(() -> onLogsCollectedListener.onLogsCollected(logFile.getAbsolutePath()));
            }
        });
    }

    private void collectLogs() {
        Log.d(LOG_TAG, "collectLogs() ");
        //read the log content from stream
        BufferedReader rd = null;
        Writer writer = null;
        Process p = null;
        try {
            //create file for logs
            mLogFile = createLogFileOrClearIfExists();

            // Null when the file cannot be prepared; returning here skips the callback because
            // mLogFile stays null.
            if (mLogFile == null) {
                return;
            }

            //get log read command and execute it
            String readLogcatCMD = String.format(LOGCAT_READ_CMD, mLogType.getLogLetter());
            Log.d(LOG_TAG, "collectLogs() Executing log dump process, command: " + readLogcatCMD);
            p = Runtime.getRuntime().exec(readLogcatCMD);
            Log.d(LOG_TAG, "collectLogs() Log dump process finished, reading content...");

            rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The prefix starts the buffer, so it appears once at the top of the file, before the
            // first logcat line.
            StringBuilder logInBytes = new StringBuilder(mLogFilePrefix);
            String line;
            int lineCount = 0;

            while ((line = rd.readLine()) != null) {
                if (!isSpamLog(line)) {
                    logInBytes.append(line).append("\n");
                    // Counts only kept lines, so the logged total excludes filtered spam.
                    lineCount++;
                }
            }

            Log.d(LOG_TAG, "collectLogs() Done reading content, writing to file (" + lineCount + " lines read)");
            //write all logs to file
            writer = new BufferedWriter(new FileWriter(mLogFile, true));
            // Append mode is harmless because the file was truncated at the start of this run, so
            // it ends up holding only this dump.
            writer.append(logInBytes.toString());
            Log.d(LOG_TAG, "collectLogs() Done!");
        } catch (Exception e) {
            Log.e(LOG_TAG, "collectLogs() Unable to read log: " + e.getMessage());
            // Clearing the file on any failure tells readLogs not to notify the listener, even if
            // a partial file exists.
            mLogFile = null;
        } finally {
            closeWriter(writer);
            closeReader(rd);
            // Stops the logcat process even when reading failed partway.
            if (p != null) {
                p.destroy();
            }
        }
    }

    private boolean isSpamLog(String line) {
        // Empty lines are not spam and are kept.
        if (TextUtils.isEmpty(line)) {
            return false;
        }
        for (String spamLog : SPAM_LOGS) {
            if (line.contains(spamLog)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the file object whether or not it exists yet; FileWriter creates it later when
     * writing.
     */
    private File createLogFileOrClearIfExists() {
        try {
            File userDir = createLogDir();
            File log = new File(userDir, mFileName);
            //clear file
            if (log.exists()) {
                clearLogFileContent(log);
            }

            return log;
        } catch (Exception e) {
            Log.e(LOG_TAG, "createLogFileOrClearIfExists() Failed: " + e.getMessage());
            return null;
        }
    }

    private File createLogDir() {
        File userDir = new File(ROOT_DIR, LOGS_DIR);
        if (!userDir.exists()) {
            Log.d(LOG_TAG, "createLogDir() CREATING log folder");
            userDir.mkdirs();
        }
        return userDir;
    }

    private void clearLogFileContent(File log) throws FileNotFoundException {
        // Opening a PrintWriter on the file truncates it to zero length; printing the empty string
        // adds nothing.
        PrintWriter pw = new PrintWriter(log);
        pw.print("");
        pw.close();
    }

    private void closeWriter(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "failed to close writer: " + e.getMessage());
            }
        }
    }

    private void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "failed to close reader: " + e.getMessage());
            }
        }
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Takes effect on the next collection that starts, including ones already queued but not yet
     * running.
     */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getLogFilePrefix() {
        return mLogFilePrefix;
    }

    public void setLogFilePrefix(String logFilePrefix) {
        mLogFilePrefix = logFilePrefix;
    }

    public void setLogType(LogType logType) {
        mLogType = logType;
    }

    public enum LogType {
        VERBOSE(0, "V"),
        DEBUG(1, "D"),
        INFO(2, "I"),
        WARN(3, "W"),
        ERROR(4, "E"),
        ASSERT(5, "A");

        private int mId;
        private String mLogLetter;

        LogType(int id, String logLetter) {
            mId = id;
            mLogLetter = logLetter;
        }

        /**
         * Unknown ids fall back to VERBOSE, so createFromId(9) returns VERBOSE, just as
         * createFromId(0) does.
         */
        public static LogType createFromId(int logTypeId) {
            switch (logTypeId) {
                case 0:
                    return VERBOSE;
                case 1:
                    return DEBUG;
                case 2:
                    return INFO;
                case 3:
                    return WARN;
                case 4:
                    return ERROR;
                case 5:
                    return ASSERT;
                default:
                    return VERBOSE;
            }
        }

        public int getId() {
            return mId;
        }

        public String getLogLetter() {
            return mLogLetter;
        }
    }

    public interface OnLogsCollectedListener {
        void onLogsCollected(String logFilePath);
    }
}
