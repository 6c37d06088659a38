/*
 * Runs tag operations through ReaderConnection against a SimulatedReaderTransport holding two
 * tags, set up before each test. EPC1 gets 0x12345678, the value later passed as a password, and
 * EPC2 gets 0. The tests cover inventory and its buffers, and reading and writing tag memory
 * banks. They also cover streaming and alarm modes across a reader reset, antenna, radio and
 * feature settings, and reader status codes arriving as NurApiException errors.
 */
package com.norrelix.nurapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TagJobsTest {
    private static final byte[] EPC1 = {0x30, 0x00, 0x11, 0x11};
    private static final byte[] EPC2 = {0x30, 0x00, 0x22, 0x22};
    private final SimulatedReaderTransport reader = new SimulatedReaderTransport();
    private final RecordingListener listener = new RecordingListener();
    private final ReaderConnection connection = new ReaderConnection(reader);

    @Before
    public void connect() throws Exception {
        reader.tags.add(new SimulatedReaderTransport.Tag(EPC1, 0x12345678));
        reader.tags.add(new SimulatedReaderTransport.Tag(EPC2, 0));
        connection.setListener(listener);
        connection.connect();
        listener.await("connected");
    }

    @After
    public void disconnect() throws Exception {
        connection.disconnect();
    }

    @Test
    public void inventoryFindsTheTagsAndFillsTheBuffers() throws Exception {
        final List<byte[]> found = new ArrayList<byte[]>();
        // The callback gets each EPC found, so two tags give two calls.
        assertEquals(2, connection.inventory(0, false, 0, 0, 0, null, found::add).count);
        assertEquals(2, found.size());
        // The second round does not empty the buffer first. It then holds 2 + 2 EPCs in the order
        // the tags were added, with EPC2 at index 1.
        assertEquals(2, connection.inventory(0, true, 0, 0, 0, null, null).count);
        assertEquals(4, connection.getInventoryBuffer().size());
        assertArrayEquals(EPC2, connection.getInventoryBuffer().get(1));

        TagResult buffer = connection.readTagBuffer(2, 10, 0);
        assertEquals(2, buffer.tags.size());
        assertEquals((byte) 0xE2, buffer.data.get(0)[0]);
        // With 1 instead of 10 as the second argument, only one tag comes back.
        assertEquals(1, connection.readTagBuffer(0xFF, 1, 0).tags.size());

        // The three-byte prefix 0x30 0x00 0x22 matches only EPC2, so one tag and its 16 data bytes
        // come back.
        TagResult second = connection.readInventoryBuffer(0, 0, 10, true, 0, 0, 0, new byte[]{0x30, 0x00, 0x22});
        assertEquals(1, second.tags.size());
        assertArrayEquals(EPC2, second.tags.get(0));
        assertEquals(16, second.data.get(0).length);

        connection.stopInventory();
        // Stopping clears the inventory buffer and the tag buffer. Starting again fills the tag
        // buffer with both tags.
        assertTrue(connection.getInventoryBuffer().isEmpty());
        assertEquals(0, connection.readTagBuffer(0xFF, 10, 0).tags.size());
        connection.startInventory(0, 4, 0, 0, null, 0, 0);
        assertEquals(2, connection.readTagBuffer(0xFF, 10, 0).tags.size());
    }

    @Test
    public void writesTagMemoryAndReadsItBack() throws Exception {
        byte[] data = {1, 2, 3, 4};
        // A write and a read through the same bank 3, offset 2, length 4 must give the same bytes.
        connection.writeBlockData(3, 2, 4, data);
        assertArrayEquals(data, connection.readBlockData(3, 2, 4));

        // selected by the EPC bits of the second tag, opened by its password
        byte[] mask = {0x22, 0x22};
        connection.writeTagData(0, 1, 16, 16, mask, 3, 0, 2, new byte[]{9, 9});
        assertArrayEquals(new byte[]{9, 9}, connection.readTagMemory(0, 1, 16, 16, mask, 3, 0, 2));
        assertArrayEquals(new byte[]{9, 9}, connection.readTagMemoryBlock(1, 16, 16, mask, 3, 0, 2));
        connection.writeBlockDataWithMask(1, 16, 16, mask, 3, 2, 2, new byte[]{7, 7});
        // Trace: {9, 9} went to offset 0 and {7, 7} to offset 2, which reads back at bytes 4 and
        // 5. So offsets count two-byte words while lengths count bytes, and bytes 2 and 3 stay 0.
        assertArrayEquals(new byte[]{9, 9, 0, 0, 7, 7}, connection.readTagMemoryBlock(1, 16, 16, mask, 3, 0, 6));
        connection.sendFlaggedCommand(0x12345678, 3, 0, 1, new byte[]{5});
        // Addressed by EPC1's tag value instead of a mask; bank 3 offset 0 then holds 5.
        assertArrayEquals(new byte[]{5}, connection.readTagData(0x12345678, 3, 0, 1));

        // the access password (word 2 of bank 0) and the kill password (word 0)
        connection.writeEpcData(0x12345678, 0, 0, 0, null, 0x0A0B0C0D);
        // After the change, the new value 0x0A0B0C0D opens the tag and reads itself back from word
        // 2 of bank 0.
        assertArrayEquals(new byte[]{0x0A, 0x0B, 0x0C, 0x0D}, connection.readTagData(0x0A0B0C0D, 0, 2, 4));
        // The kill value goes to EPC1's tag, and the two masked writes below go to EPC2's tag.
        connection.writeTagMemoryNoAck(0x0A0B0C0D, 0, 0, 0, null, 0x01020304);
        connection.writeBlockDataNoAck(1, 16, 16, mask, 0x05060708);
        connection.writeMemoryBlock(1, 16, 16, mask, 0x11223344);
        // Bytes 0 to 3 of bank 0 hold the kill value written above.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, connection.readBlockData(0, 0, 4));
        // Bank 0 of EPC2's tag: 0x05060708 from the no-ACK write in bytes 0 to 3 (word 0), and
        // 0x11223344 in bytes 4 to 7 (word 2).
        assertArrayEquals(new byte[]{5, 6, 7, 8, 0x11, 0x22, 0x33, 0x44}, connection.readTagMemoryBlock(1, 16, 16, mask, 0, 0, 8));
    }

    @Test
    public void streamsRunStopAndComeBackAfterAReboot() throws Exception {
        connection.startStreaming();
        // "stream 2 false" means two tags seen with the stream still running; "2 true" comes after
        // the stop.
        listener.await("stream 2 false");
        assertTrue(connection.isInventoryStreaming());
        // The reader status shows state 1 while the stream runs.
        assertEquals(1, connection.getReaderStatus().state);
        connection.stopStreaming();
        listener.await("stream 2 true");
        assertFalse(connection.isInventoryStreaming());

        connection.startExtendedStreaming(new StreamSource(0), new AntennaSource[]{new AntennaSource(1)});
        listener.await("extended 2 false");
        connection.setSingleAntennaStreaming(new StreamSource(0), new AntennaSource(2));
        connection.startAlarm();
        listener.await("nxp true false");
        // Tracing EPC1 answers with an RSSI of -50.
        assertEquals(-50, connection.startTraceTag(100, 1, 1, EPC1, 2).rssi);

        // After the reset the reader boots again. The loop polls every 20 ms, for up to 3 s, until
        // the transport has both extended and alarm streaming running, which the connection must
        // restart by itself.
        connection.resetReader();
        listener.await("boot APP");
        long end = System.currentTimeMillis() + 3000;
        while (!(reader.extendedStreaming && reader.alarmStreaming) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(reader.extendedStreaming && reader.alarmStreaming);
        assertTrue(connection.isExtendedStreaming());

        connection.stopExtendedStreaming();
        listener.await("extended 2 true");
        assertFalse(connection.isExtendedStreaming());
        // This also stops the alarm stream on the transport, as the last check shows.
        connection.stopStreamingLocal();
        assertFalse(reader.alarmStreaming);
    }

    @Test
    public void setsTheAntennasRadioAndFeatures() throws Exception {
        // Asks for antenna 2 and gets back enabled, selected 2, and four antenna ids.
        AntennaStatus status = connection.getAntennaStatus(true, 2);
        assertTrue(status.enabled);
        assertEquals(2, status.selected);
        assertEquals(4, status.ids.length);
        connection.setAntennaEnabled(false);
        assertFalse(connection.getAntennaStatus(false, 0xFF).enabled);
        // With antennas disabled, an inventory finds no tag.
        assertEquals(0, connection.inventory(0, false, 0, 0, 0, null, null).count);

        FrequencySettings frequency = new FrequencySettings();
        frequency.first = 1;
        frequency.second = 865700;
        frequency.fifth = 400;
        connection.setFrequencySettings(frequency);
        // first, second and fifth are set; second and fifth are checked on the transport's copy.
        assertEquals(865700, reader.frequency.second);
        assertEquals(400, reader.frequency.fifth);
        connection.setTagAutoRead(true);
        assertTrue(reader.tagAutoRead);
        connection.setAutoSleep(30);
        // Auto sleep lands in setting7 of the transport's settings.
        assertEquals(30, reader.settings.setting7);
        connection.setEnableFeature(0, 5, 1, 0, null);
        // Feature 5 is stored as 1 in the transport's feature map.
        assertEquals(Integer.valueOf(1), reader.features.get(5));
    }

    @Test
    public void tagErrorsComeAsTheReadersStatus() throws Exception {
        // Mask 0x77 0x77 matches neither tag, so the reader reports STATUS_NO_TAG.
        assertError(SimulatedReaderTransport.STATUS_NO_TAG, () -> connection.readTagMemoryBlock(1, 16, 16, new byte[]{0x77, 0x77}, 3, 0, 2));
        // 0x1111 matches neither tag's value, and the error comes back as code 4111.
        assertError(4111, () -> connection.readTagData(0x1111, 3, 0, 2));
        assertError(4110, () -> connection.readBlockData(2, 3, 4));
        // EPC {0x55} is on no tag, so tracing fails with STATUS_NO_TAG.
        assertError(SimulatedReaderTransport.STATUS_NO_TAG, () -> connection.startTraceTag(100, 1, 1, new byte[]{0x55}, 0));
    }

    /**
     * Like Runnable but allowed to throw, so lambdas that call throwing connection methods fit.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Fails if the call returns normally or the error code differs. Exceptions of other types pass
     * through to the test.
     */
    private static void assertError(int error, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (NurApiException e) {
            assertEquals(error, e.getError());
        }
    }
}
