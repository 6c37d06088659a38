/*
 * Turns each ReaderListener and InventoryHandler callback into a short text line, added to calls
 * under this object's monitor. It also lets a test block until a line containing some text shows
 * up. Lines are never removed, so await also finds lines recorded before it was called, and one
 * line satisfies any number of waits.
 */
package com.norrelix.nurapi;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

/** Records each listener call as a line, and waits for one to come. */
class RecordingListener implements ReaderListener, InventoryHandler {
    final List<String> calls = new ArrayList<String>();

    private synchronized void add(String call) {
        calls.add(call);
        // Wakes any await blocked in wait, so it rescans at once.
        notifyAll();
    }

    /** Waits up to 3 s for a call that holds text, and returns it. */
    synchronized String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (true) {
            // Returns the earliest match, even one that earlier waits already returned.
            for (String call : calls) {
                if (call.contains(text)) {
                    return call;
                }
            }
            // Checked after the scan, so a line that arrives right at the deadline still counts.
            // fail throws AssertionError with the whole list, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("no " + text + " in " + calls);
            }
            // wait releases the monitor so add can run, and the 50 ms bound rechecks the deadline
            // even when no call comes.
            wait(50);
        }
    }


    public void onConnected() { add("connected"); }
    public void onDisconnected() { add("disconnected"); }
    public void onBoot(String mode) { add("boot " + mode); }
    public void onError(int error) { add("error " + error); }
    public void onInventoryStream(StreamEventData data) { add("stream " + data.count + " " + data.stopped); }
    public void onInventoryExtendedStream(StreamEventData data) { add("extended " + data.count + " " + data.stopped); }
    public void onStats(int rounds) { add("stats " + rounds); }
    public void onAlarm(int state) { add("alarm " + state); }
    /**
     * EPCs and payloads are written as hex, so tests can match them as text.
     */
    public void onTag(byte[] epc) { add("tag " + ReaderConnection.bytesToHex(epc)); }
    public void onMode(int mode) { add("mode " + mode); }
    public void onNxpAlarm(NxpAlarmData data) { add("nxp " + data.alarm + " " + data.stopped); }
    public void onMask(MaskEventData data) { add("mask " + data.mask); }
    public void onBgScan(BgScanData data) { add("bgscan " + ReaderConnection.bytesToHex(data.epc)); }
    public void onLog(int level, String text) { add("log " + text); }
    public void onPacketEvent(PacketEvent event) { add("packet " + event.id + " " + ReaderConnection.bytesToHex(event.data)); }
}
