// Stands in for mobile-ffmpeg's LogCallback: gets each line ffmpeg writes, on ffmpeg's reader thread.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
