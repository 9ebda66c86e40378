// A small stand-in for the YModem library (com.leonxtp.library), written for this project from its
// callers: a YModem (CRC, 1024-byte blocks) sender of one file.
package com.leonxtp.library;

import android.content.Context;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * start() reads the file and sends it on a background thread; the receiver's bytes come in through
 * onReceiveData, from any thread and in any chunks. The sender waits for 'C', sends block 0
 * ("name\0size\0"), waits for ACK and 'C', sends the data in 1024-byte blocks padded with 0x1A,
 * then EOT until ACKed, waits for 'C' and sends the empty block 0. A block goes again on NAK or
 * after TIMEOUT_MS of silence, MAX_TRIES times at most; CAN aborts.
 */
public class YModem {

    private static final byte SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, CRC = 'C';
    private static final int TIMEOUT_MS = 3000, MAX_TRIES = 5;

    private final String filePath, fileName, md5;
    private final YModemListener listener;
    private final Handler mainHandler;
    private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<>();

    private YModem(Builder builder) {
        filePath = builder.filePath.startsWith("file://") ? builder.filePath.substring(7) : builder.filePath;
        fileName = builder.fileName;
        md5 = builder.md5;
        listener = builder.listener;
        mainHandler = new Handler(builder.context.getMainLooper());
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, "YModem");
        thread.setDaemon(true);
        thread.start();
    }

    public void onReceiveData(byte[] data) {
        for (byte b : data) {
            received.offer(b);
        }
    }

    private void send() {
        try {
            final byte[] file = readFile();
            if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5Of(file))) {
                throw new IOException("MD5 of " + filePath + " does not match");
            }
            awaitCrcRequest();

            byte[] header = new byte[128];
            byte[] name = fileName.getBytes(StandardCharsets.UTF_8);
            byte[] size = String.valueOf(file.length).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, header, 0, name.length);
            System.arraycopy(size, 0, header, name.length + 1, size.length);
            exchange(block(SOH, 0, header), "block 0");
            awaitCrcRequest();

            int blockNumber = 1;
            for (int offset = 0; offset < file.length; offset += 1024, blockNumber++) {
                byte[] data = new byte[1024];
                int length = Math.min(1024, file.length - offset);
                System.arraycopy(file, offset, data, 0, length);
                for (int i = length; i < data.length; i++) {
                    data[i] = 0x1A;
                }
                exchange(block(STX, blockNumber, data), "block " + blockNumber);
                final int acknowledged = offset + length;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(acknowledged, file.length);
                    }
                });
            }

            // the receiver NAKs the first EOT and ACKs the second, which exchange answers by resending
            exchange(new byte[]{EOT}, "EOT");
            awaitCrcRequest();
            exchange(block(SOH, 0, new byte[128]), "closing block");
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        } catch (final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(String.valueOf(e.getMessage()));
                }
            });
        } finally {
            received.clear();
        }
    }

    /** Sends the frame until the receiver ACKs it. */
    private void exchange(final byte[] frame, String what) throws IOException, InterruptedException {
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDataReady(frame);
                }
            });
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            Byte reply;
            while ((reply = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (reply == ACK) {
                    return;
                } else if (reply == CAN) {
                    throw new IOException("Cancelled by the receiver at " + what);
                } else if (reply == NAK) {
                    break;
                }
            }
        }
        throw new IOException("No ACK for " + what + " after " + MAX_TRIES + " tries");
    }

    /** Waits for the receiver's 'C', which asks for the next file header or the first data block. */
    private void awaitCrcRequest() throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + (long) TIMEOUT_MS * MAX_TRIES;
        Byte reply;
        while ((reply = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (reply == CRC) {
                return;
            } else if (reply == CAN) {
                throw new IOException("Cancelled by the receiver");
            }
        }
        throw new IOException("The receiver did not ask for data ('C')");
    }

    /** type, n, 255 - n, data, CRC-16/XMODEM big-endian */
    private static byte[] block(byte type, int number, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = type;
        frame[1] = (byte) number;
        frame[2] = (byte) (255 - (number & 0xFF));
        System.arraycopy(data, 0, frame, 3, data.length);
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    private byte[] readFile() throws IOException {
        File file = new File(filePath);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

    private static String md5Of(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static class Builder {
        private Context context;
        private String filePath, fileName, md5;
        private YModemListener listener;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /** MD5 (hex) the file must have; empty for no check. */
        public Builder checkMd5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder callback(YModemListener listener) {
            this.listener = listener;
            return this;
        }

        public YModem build() {
            return new YModem(this);
        }
    }
}
