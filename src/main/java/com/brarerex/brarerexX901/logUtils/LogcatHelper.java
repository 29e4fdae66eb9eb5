/*
 * Runs logcat for this process on a background thread and appends every line it prints to
 * log/logcat.txt under the app's files folder. One shared instance, built from the application
 * context, holds at most one dumper thread. start creates a dumper only when none exists, and stop
 * ends it and clears the reference. A start after a stop therefore begins a new thread that
 * appends to the same file.
 */
package com.brarerex.brarerexX901.logUtils;

import android.content.Context;

import com.brarerex.brarerexX901.utils.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Copies this process's logcat output into a file under the app's files folder
 * (log/logcat.txt) while started.
 */
public class LogcatHelper {
    private static final String TAG = LogcatHelper.class.getSimpleName();
    private static LogcatHelper instance;
    private final File logDir;
    private LogDumper dumper;

    private LogcatHelper(Context context) {
        logDir = new File(context.getFilesDir(), "log");
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void start() {
        if (dumper == null) {
            dumper = new LogDumper(android.os.Process.myPid(), new File(logDir, "logcat.txt"));
            dumper.start();
        }
    }

    public void stop() {
        if (dumper != null) {
            dumper.stopLogs();
            dumper = null;
        }
    }

    private static class LogDumper extends Thread {
        private final String cmd;
        private final File file;
        /**
         * Declared volatile because stopLogs sets it on the caller's thread while run reads it on
         * the dumper thread.
         */
        private volatile boolean running = true;
        private java.lang.Process logcatProc;

        LogDumper(int pid, File file) {
            this.cmd = "logcat -v time --pid=" + pid;
            this.file = file;
        }

        void stopLogs() {
            running = false;
            if (logcatProc != null) {
                // Destroying the process closes its output, so a readLine that is blocked waiting
                // for the next log line returns and the loop ends. Clearing running on its own
                // would only be noticed after another line arrived.
                logcatProc.destroy();
            }
        }

        @Override
        public void run() {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                logcatProc = Runtime.getRuntime().exec(cmd);
                BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));
                String line;
                while (running && (line = reader.readLine()) != null) {
                    out.write((line + "\n").getBytes());
                }
            } catch (IOException e) {
                // No logcat on this system (or the file cannot be written): nothing is copied.
                MyLog.e(TAG, "logcat: " + e.getMessage());
            }
        }
    }
}
