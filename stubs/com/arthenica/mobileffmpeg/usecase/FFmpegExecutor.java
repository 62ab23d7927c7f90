/*
 * Stand-in for the executor of the ffmpeg library this package belongs to
 * (com.arthenica.mobileffmpeg, not served here, native Android code): runs the machine's
 * ffmpeg binary with the given arguments through ProcessBuilder. Commands run one at a time in
 * arrival order; each reports onStart, onProgress (processed media time in ms)*, then onSuccess
 * or onFailure with the whole console output, then onFinish, all on the main looper.
 */
package com.arthenica.mobileffmpeg.usecase;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegExecutor {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)(\\.\\d+)?");

    private final LinkedList<Object[]> queue = new LinkedList<>();
    private boolean working;
    private boolean cancelled;
    private Process process;

    /**
     * Queues the command; empty arguments are dropped. Needs no Looper on the calling thread.
     */
    public synchronized void execute(String[] args, ExecuteBinaryResponseHandler handler) {
        queue.add(new Object[]{args, handler});
        if (!working) {
            working = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runQueue();
                }
            }).start();
        }
    }

    /**
     * Kills the running command, which then reports its failure, and drops the queued ones.
     * Does nothing when idle.
     */
    public synchronized void cancelTask() {
        queue.clear();
        cancelled = true;
        if (process != null) process.destroy();
    }

    private void runQueue() {
        while (true) {
            Object[] next;
            synchronized (this) {
                next = queue.poll();
                if (next == null) {
                    working = false;
                    return;
                }
                cancelled = false;
            }
            run((String[]) next[0], (ExecuteBinaryResponseHandler) next[1]);
        }
    }

    private void run(String[] args, final ExecuteBinaryResponseHandler handler) {
        Handler main = new Handler(Looper.getMainLooper());
        post(main, handler, 0, null);
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        for (String arg : args) {
            if (arg == null || !arg.isEmpty()) command.add(arg);
        }
        StringBuilder output = new StringBuilder();
        int exitCode;
        try {
            Process started;
            synchronized (this) {
                if (cancelled) throw new InterruptedException("cancelled");
                started = new ProcessBuilder(command).redirectErrorStream(true).start();
                process = started;
            }
            Reader reader = new InputStreamReader(started.getInputStream());
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() == 0) continue;
                output.append(line).append('\n');
                Matcher m = TIME.matcher(line);
                if (m.find()) {
                    long ms = Long.parseLong(m.group(1)) * 3600000 + Long.parseLong(m.group(2)) * 60000
                            + Long.parseLong(m.group(3)) * 1000
                            + (m.group(4) == null ? 0 : Math.round(Double.parseDouble(m.group(4)) * 1000));
                    post(main, handler, 1, String.valueOf(ms));
                }
                line.setLength(0);
            }
            output.append(line);
            exitCode = started.waitFor();
        } catch (Exception e) {
            output.append(e);
            exitCode = -1;
        }
        synchronized (this) {
            process = null;
        }
        post(main, handler, exitCode == 0 ? 2 : 3, output.toString());
        post(main, handler, 4, null);
    }

    private void post(Handler main, final ExecuteBinaryResponseHandler handler, final int what, final String message) {
        if (handler == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case 0:
                        handler.onStart();
                        break;
                    case 1:
                        handler.onProgress(message);
                        break;
                    case 2:
                        handler.onSuccess(message);
                        break;
                    case 3:
                        handler.onFailure(message);
                        break;
                    default:
                        handler.onFinish();
                }
            }
        });
    }
}
