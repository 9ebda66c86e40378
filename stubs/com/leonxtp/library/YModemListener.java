// A small stand-in for the YModem library (com.leonxtp.library), written for this project from its
// callers. Every callback runs on the main thread.
package com.leonxtp.library;

public interface YModemListener {
    /** A frame (or a single EOT byte) the app must send to the receiver. */
    void onDataReady(byte[] data);

    /** Bytes the receiver has acknowledged so far, out of the file size. */
    void onProgress(int progress, int max);

    void onSuccess();

    void onFailed(String message);
}
