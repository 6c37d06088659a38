/*
 * Drives ReaderConnection end to end against a SimulatedReaderTransport, with a RecordingListener
 * to observe its callbacks. JUnit makes a fresh instance for each test, so every test has its own
 * transport, listener and connection. The @After method disconnects whatever a test left open. The
 * tests cover reading and writing reader settings, the two threads a connection starts,
 * unsolicited events, and how link errors, reader status errors, damaged frames and silence come
 * back to the caller.
 */
package com.norrelix.nurapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

public class ReaderConnectionTest {
    private final SimulatedReaderTransport reader = new SimulatedReaderTransport();
    private final RecordingListener listener = new RecordingListener();
    private final ReaderConnection connection = new ReaderConnection(reader);

    private void connect() throws Exception {
        // The listener goes in before connect, so onConnected cannot be missed.
        connection.setListener(listener);
        connection.connect();
        // Waits up to 3 s for onConnected, so assertions run only after the connection reports
        // itself up.
        listener.await("connected");
    }

    @After
    public void disconnect() throws Exception {
        // Also runs after a test that already disconnected, so disconnect is called twice there.
        connection.disconnect();
    }

    @Test
    public void connectsReadsAndAppliesSettingsAndDisconnects() throws Exception {
        connect();
        assertTrue(connection.isConnectedState());
        assertEquals("SN0001", connection.getSerialNumber());
        assertEquals("SIM-1", connection.getReaderInfo().name);
        assertEquals("A", connection.readModuleName());
        // loadSettings takes a mask. Here 0x80 reads back setting8, which the transport reports as
        // 1 before any change.
        assertEquals(1, connection.loadSettings(0x80).setting8);

        connection.setPowerLevel(17);
        connection.setBeepVolume(3);
        // Checked on the transport's own settings, so both setters must reach the reader.
        assertEquals(17, reader.settings.setting6);
        assertEquals(3, reader.settings.setting8);
        ReaderSettings settings = new ReaderSettings();
        settings.setting16.second = 9;
        settings.setting24[3] = 5;
        // 0x808000 is 0x800000 | 0x8000, and 0x800000 is the mask that reads setting24 back below.
        connection.applySettings(settings, 0x808000);
        assertEquals(9, reader.settings.setting16.second);
        assertEquals(5, connection.loadSettings(0x800000).setting24[3]);
        // setting6 keeps 17 although the settings object passed to applySettings never set it, so
        // fields outside the mask are left alone.
        assertEquals(17, connection.loadSettings(0x20).setting6);

        assertEquals(0, connection.readStatusInfo().state);
        assertEquals(35, connection.getReaderStatus().temperature);
        AntennaInfo[] antennas = connection.loadAntennaMapping();
        assertEquals(4, antennas.length);
        assertEquals("Antenna2", antennas[1].name);

        connection.disconnect();
        listener.await("disconnected");
        assertFalse(connection.isConnectedState());
        // Both sides must see the disconnect: the connection's state and the transport's link.
        assertFalse(reader.isConnected());
    }

    @Test
    public void disposeEndsTheThreadsThatTheConnectionStarted() throws Exception {
        // The field connection was built before this snapshot, so the difference holds only the
        // threads of the new connection.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ReaderConnection dropped = new ReaderConnection(reader);
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertEquals(2, started.size());
        dropped.dispose();
        for (Thread thread : started) {
            // Each thread gets up to 1 s to end after dispose, and its name goes into the failure
            // message.
            thread.join(1000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void unaskedEventsReachTheListeners() throws Exception {
        connect();
        connection.addInventoryHandler(listener);
        // Command(0) only builds the event body: a 32-bit 7 for the error event, a string for the
        // boot event.
        reader.sendEvent(ErrorEvent.ID, new Command(0).put32(7).getRequest());
        reader.sendEvent(ConnectEvent.ID, new Command(0).putString("APP").getRequest());
        // Id 131 with two bytes comes back through onPacketEvent, hex-encoded as 0102.
        reader.sendEvent(131, new byte[]{1, 2});
        listener.await("error 7");
        listener.await("boot APP");
        listener.await("packet 131 0102");
        // events ask for an ACK, and each ACK frame the reader takes is a valid frame
        assertTrue(reader.acks >= 3);
    }

    @Test
    public void errorsOfTheLinkAndTheReader() throws Exception {
        try {
            // A connection without a transport fails at connect with the message "No transport",
            // and fails other calls with error code 4097.
            new ReaderConnection().connect();
            fail();
        } catch (NurApiException e) {
            assertEquals("No transport", e.getMessage());
        }
        try {
            new ReaderConnection().getSerialNumber();
            fail();
        } catch (NurApiException e) {
            assertEquals(4097, e.getError());
        }

        connect();
        // The transport now answers each command with status 9, which arrives as the exception's
        // error code.
        reader.failStatus = 9;
        try {
            connection.getSerialNumber();
            fail();
        } catch (NurApiException e) {
            assertEquals(9, e.getError());
        }

        byte[] damaged = PacketCodec.frame(0, new byte[]{(byte) ReaderInfoCommand.ID, 0, 1, 'X'});
        // Flipping the last byte damages the frame. The connection must report it and keep
        // serving, as the next getSerialNumber shows.
        damaged[damaged.length - 1] ^= 1;
        reader.sendRaw(damaged);
        listener.await("Invalid packet");
        assertEquals("SN0001", connection.getSerialNumber());

        reader.silent = true;
        long start = System.currentTimeMillis();
        try {
            // The timeout passed is 200 ms, yet the check needs at least 400 ms to pass before
            // TimeoutException, so the call waits at least twice the given value.
            connection.exchangeCommand(new ReaderInfoCommand(), 200);
            fail();
        } catch (TimeoutException e) {
            assertTrue(System.currentTimeMillis() - start >= 400);
        }
        // Makes the transport answer again before the @After disconnect runs.
        reader.silent = false;
    }
}
