/*
 * The stand-in drive's boot loader receiving a program by YModem (CRC-16, 128- and 1024-byte
 * blocks), written for this project to match the sender in stubs/com/leonxtp/library/YModem.java.
 * It asks with 'C', checks each block's number, complement and CRC-16/XMODEM, ACKs good blocks and
 * NAKs bad ones, NAKs the first EOT and ACKs the second (then 'C' for the next file), and ends the
 * batch on the empty block 0.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class YModemReceiver {

    private static final byte SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18, CRC = 'C';

    interface Host {
        void send(byte[] data);

        /** Asked at each block: true answers it with CAN CAN and ends the transfer. */
        boolean cancel();

        void received(String name, byte[] file);

        /** complete: the batch ended with the empty block 0 (else it was cancelled) */
        void ended(boolean complete);
    }

    private final Host host;
    private byte[] buffer = new byte[0];
    /** waiting for a block 0 (file name and size) */
    private boolean header = true;
    private boolean eotSeen;
    private int expected;
    private String name;
    private int size;
    private ByteArrayOutputStream file;

    YModemReceiver(Host host) {
        this.host = host;
    }

    void start() {
        host.send(new byte[]{CRC});
    }

    void receive(byte[] data) {
        buffer = Arrays.copyOf(buffer, buffer.length + data.length);
        System.arraycopy(data, 0, buffer, buffer.length - data.length, data.length);
        while (buffer.length > 0) {
            byte type = buffer[0];
            if (type == EOT) {
                eot();
            } else if (type == SOH || type == STX) {
                int length = type == SOH ? 128 : 1024;
                if (buffer.length < length + 5) {
                    return;
                }
                if (host.cancel()) {
                    answer(CAN, CAN);
                    host.ended(false);
                    return;
                }
                block(Arrays.copyOf(buffer, length + 5), length);
            } else {
                buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
            }
        }
    }

    private void block(byte[] block, int length) {
        int number = block[1] & 0xFF;
        int crc = ((block[length + 3] & 0xFF) << 8) | (block[length + 4] & 0xFF);
        if ((block[2] & 0xFF) != 255 - number || crc != crc(block, 3, length)) {
            answer(NAK);
            return;
        }
        byte[] data = Arrays.copyOfRange(block, 3, 3 + length);
        if (header) {
            if (number != 0) {
                answer(NAK);
            } else if (data[0] == 0) {
                // the empty block 0: no more files
                answer(ACK);
                host.ended(true);
            } else {
                int nul = 0;
                while (data[nul] != 0) {
                    nul++;
                }
                name = new String(data, 0, nul, StandardCharsets.UTF_8);
                int end = nul + 1;
                while (end < length && data[end] >= '0' && data[end] <= '9') {
                    end++;
                }
                size = end > nul + 1 ? Integer.parseInt(new String(data, nul + 1, end - nul - 1, StandardCharsets.US_ASCII)) : -1;
                file = new ByteArrayOutputStream();
                expected = 1;
                eotSeen = false;
                header = false;
                answer(ACK, CRC);
            }
        } else if (number == (expected & 0xFF)) {
            file.write(data, 0, length);
            expected++;
            answer(ACK);
        } else if (number == ((expected - 1) & 0xFF)) {
            // the last block again: its ACK was lost
            answer(ACK);
        } else {
            answer(NAK);
        }
    }

    private void eot() {
        if (header) {
            answer(ACK);
        } else if (!eotSeen) {
            eotSeen = true;
            answer(NAK);
        } else {
            byte[] bytes = file.toByteArray();
            host.received(name, size >= 0 && size < bytes.length ? Arrays.copyOf(bytes, size) : bytes);
            header = true;
            answer(ACK, CRC);
        }
    }

    /** The sender waits for each answer before it sends again: what is left over is noise. */
    private void answer(byte... reply) {
        buffer = new byte[0];
        host.send(reply);
    }

    /** CRC-16/XMODEM */
    private static int crc(byte[] bytes, int from, int length) {
        int crc = 0;
        for (int i = from; i < from + length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
