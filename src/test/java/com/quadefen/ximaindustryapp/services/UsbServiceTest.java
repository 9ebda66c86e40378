/*
 * Tests UsbService.Protocol, both its frame encoding and its handling of incoming frames. A frame
 * starts with 0x5A, then the command byte and a two-byte big-endian payload length, then the
 * payload and a one-byte checksum. The Parser is fed raw reads and returns whole packets.
 * Protocol.onReceive keeps parser state across reads, stores the decoded values in static Utils
 * fields and posts a message name to the handler. Outgoing frames go to the sink given to the
 * constructor. The tests collect both the posted names and the sent frames and check them after
 * the main looper runs.
 */
package com.quadefen.ximaindustryapp.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadefen.ximaindustryapp.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The frame rules of UsbService.Protocol. */
@RunWith(RobolectricTestRunner.class)
public class UsbServiceTest {

    /**
     * The payload 0x04D2, 0x0007 is read back as password_user 1234 and password_default 7.
     */
    private static final byte[] PASS_REPLY = UsbService.Protocol.frame(Utils.RD_PASS, new byte[]{0x04, (byte) 0xD2, 0x00, 0x07});
    private final List<String> posted = new ArrayList<>();
    private final List<byte[]> sent = new ArrayList<>();
    private UsbService.Protocol protocol;

    @Before
    public void setUp() {
        // Every frame the protocol sends is recorded in order in sent.
        protocol = new UsbService.Protocol(sent::add);
        protocol.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add((String) msg.obj);
            }
        });
        // These static flags persist between tests and are cleared so that each test starts with
        // them false.
        Utils.programming = false;
        Utils.program_started = false;
    }

    @Test
    public void frameHasStartCommandLengthPayloadAndChecksum() {
        byte[] frame = UsbService.Protocol.frame(Utils.RD_PARAM, new byte[]{0x00, 0x02, 0x01, 0x00});
        // checksum: 0xA1 + 0x00 + 0x04 + 0x00 + 0x02 + 0x01 + 0x00 = 0xA8
        assertArrayEquals(new byte[]{0x5A, (byte) 0xA1, 0x00, 0x04, 0x00, 0x02, 0x01, 0x00, (byte) 0xA8}, frame);
    }

    @Test
    public void parserReturnsEveryFrameOfOneRead() {
        // Two complete frames in one read must both come back, in order.
        byte[] second = UsbService.Protocol.frame(Utils.WR_MONITOR_MODE, new byte[]{2});
        List<UsbService.Protocol.Packet> packets = new UsbService.Protocol.Parser().feed(concat(PASS_REPLY, second));

        assertEquals(2, packets.size());
        assertEquals(Utils.RD_PASS, packets.get(0).command);
        assertArrayEquals(new byte[]{0x04, (byte) 0xD2, 0x00, 0x07}, packets.get(0).payload);
        assertEquals(Utils.WR_MONITOR_MODE, packets.get(1).command);
        assertArrayEquals(new byte[]{2}, packets.get(1).payload);
    }

    @Test
    public void frameWithWrongChecksumIsRefused() {
        byte[] bad = PASS_REPLY.clone();
        // Raising the last byte breaks only the checksum; the parser must drop that frame yet
        // still find the good frame right after it.
        bad[bad.length - 1]++;
        byte[] good = UsbService.Protocol.frame(Utils.WR_MONITOR_CONFIG, new byte[]{7});
        List<UsbService.Protocol.Packet> packets = new UsbService.Protocol.Parser().feed(concat(bad, good));

        assertEquals(1, packets.size());
        assertEquals(Utils.WR_MONITOR_CONFIG, packets.get(0).command);
    }

    @Test
    public void replySplitAcrossTwoReadsIsParsedOnce() {
        // The first 6 bytes hold the header and only half the payload, so nothing may be posted
        // until the rest arrives.
        reply(Arrays.copyOfRange(PASS_REPLY, 0, 6));
        assertTrue(posted.isEmpty());

        reply(Arrays.copyOfRange(PASS_REPLY, 6, PASS_REPLY.length));
        assertEquals(Arrays.asList("RD_PASS"), posted);
        assertEquals(1234, Utils.password_user);
        assertEquals(7, Utils.password_default);
    }

    @Test
    public void setAllParametersWritesTheEditableRowsOneAtATime() {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        rows.add(new ArrayList<>(Arrays.asList("5", "0", "9", "0", "1")));
        rows.add(new ArrayList<>(Arrays.asList("6", "0", "9", "0", "32")));
        rows.add(new ArrayList<>(Arrays.asList("7", "0", "9", "0", "64")));
        rows.add(new ArrayList<>(Arrays.asList("8", "0", "9", "0", "0")));
        // Per the assertions, rows at offsets 0 and 3 are written and those at offsets 1 and 2 are
        // skipped. Each write uses index 10 + offset and the row's first column as its value,
        // giving write(10, 5) and write(13, 8).
        protocol.setAllParameters(null, 10, rows.size(), rows);

        assertArrayEquals(write(10, 5), sent.get(0));
        assertEquals(1, sent.size());
        // The next write is sent only after the echo of the previous one arrives; after the last
        // echo, SetAllParamsDone is posted and nothing more is sent.
        reply(write(10, 5));
        assertArrayEquals(write(13, 8), sent.get(1));
        assertTrue(posted.isEmpty());
        reply(write(13, 8));
        assertEquals(2, sent.size());
        assertEquals(Arrays.asList("SetAllParamsDone"), posted);
    }

    @Test
    public void groupsReplyOpensTheOfflineListOnlyOffline() {
        byte[] groups = UsbService.Protocol.frame(Utils.CMD_RD_GROUPS, new byte[]{1, 0, 0, 5, 'S', 'E', '-', 'S', 'e'});
        Utils.OFFLINE_MODE = false;
        // The group name is stored even when not offline, but the message is posted only in
        // offline mode.
        reply(groups);
        assertEquals("SE-Se", Utils.driver_paramGroups.get(0).get(0));
        assertTrue(posted.isEmpty());

        Utils.OFFLINE_MODE = true;
        reply(groups);
        assertEquals(Arrays.asList("CMD_RD_GROUPS"), posted);
    }

    private void reply(byte[] data) {
        protocol.onReceive(data);
        // Handler messages posted during onReceive run only when the main looper is idled, so
        // posted is filled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] write(int index, int value) {
        // ByteBuffer is big-endian by default, so the payload is a two-byte index followed by a
        // four-byte value.
        return UsbService.Protocol.frame(Utils.WR_PARAM, ByteBuffer.allocate(6).putShort((short) index).putInt(value).array());
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
