// Stands in for mobile-ffmpeg's FFmpeg: runs the system's ffmpeg binary with the same arguments.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong nextExecutionId = new AtomicLong();

    /** Returns at once; each output line goes to the log callback, then the exit code to callback. */
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = nextExecutionId.incrementAndGet();
        // Unlike mobile-ffmpeg, which runs ffmpeg inside the app, this starts a new thread and an
        // external process for each call, and a failure to start or read gives return code 1.
        new Thread(() -> {
            int returnCode = run(arguments);
            new Handler(Looper.getMainLooper()).post(() -> callback.apply(executionId, returnCode));
        }, "ffmpeg-" + executionId).start();
        return executionId;
    }

    private static int run(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList(arguments));
        command.add(0, "ffmpeg");
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command).redirectInput(new File("/dev/null"))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Stats lines end in \r, other lines in \n: either ends a line.
            try (Reader err = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
                StringBuilder line = new StringBuilder();
                for (int c; (c = err.read()) != -1; ) {
                    if (c != '\r' && c != '\n') line.append((char) c);
                    else if (line.length() > 0) {
                        log(line.toString(), output);
                        line.setLength(0);
                    }
                }
                if (line.length() > 0) log(line.toString(), output);
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
            return 1;
        } finally {
            Config.lastCommandOutput = output.toString();
        }
    }

    private static void log(String line, StringBuilder output) {
        output.append(line).append('\n');
        LogCallback callback = Config.logCallback;
        if (callback != null) callback.apply(new LogMessage(line));
    }
}
