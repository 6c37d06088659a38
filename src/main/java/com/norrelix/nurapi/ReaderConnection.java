/*
 * Keeps a command and response session with a tag reader over a Transport, using four threads.
 * Callers run commands through execute and exchangeCommand, which put each command on commandQueue
 * for the write thread and then wait on responseLock. The read thread appends raw bytes to
 * packetReader and wakes the packet handler thread, which parses packets, matches replies to
 * lastCommand and turns unsolicited events into queued notifications. The notify thread drains
 * that queue and calls the listener, the inventory handlers or the log callbacks. Cached reader
 * info, settings, antenna mapping and status are filled by updateInternals during connect and
 * cleared on disconnect; connect must succeed before commands work, and dispose ends the object
 * for good.
 */
package com.norrelix.nurapi;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

/**
 * exchangeCommand synchronizes on the instance, so callers from any thread are serialized and
 * lastCommand only ever holds one command in flight.
 */
public class ReaderConnection {

    /**
     * Written back verbatim by the packet handler whenever an incoming packet's header has flag
     * bit 4 set; it goes out before the duplicate check, so even a dropped duplicate is
     * acknowledged.
     */
    static final byte ackFrame[] = new byte[]{(byte) 0xA5, 0x03, 0x00, 0x00, 0x00, 0x59, 0x02, (byte) 0xB2, (byte) 0xC1};

    /**
     * Set by loadSettings on the caller's thread and read by the packet handler thread, which
     * drops a setup reply (command 34) whose flags differ from this value; volatile so the handler
     * sees the latest request.
     */
    private volatile int setupFlags;
    /**
     * Passed to each AntennaStatusCommand; the shown code keeps it true.
     */
    private boolean ackEnabled = true;
    /**
     * Read and reset by takePendingFlag.
     */
    private boolean pendingFlag = false;
    /**
     * OR of every group mask that applySettings has sent successfully since the last connect or
     * disconnect; reapplySetupFlags resends these groups from the cached settings after the reader
     * reports an app-mode boot.
     */
    private int pendingFlags = 0;
    /**
     * Bit 0 is cleared during connect when the transport reports that it disabled ACK; the value
     * is passed to SerialNumberCommand.
     */
    private int ackFlags = 1;
    private boolean debugLogging = false;
    /**
     * May be null; every user checks it first, and setTransport disconnects the old one before
     * replacing it.
     */
    private Transport transport = null;
    /**
     * Created by connect and set back to null by readLoop on exit and by disconnect after joining;
     * connect refuses to run while either thread reference is non-null.
     */
    private Thread readThread = null;
    private Thread writeThread = null;
    /**
     * True once onConnected has been queued; readLoop raises onDisconnected only when it is set,
     * so a failed connect never produces a disconnect event.
     */
    private boolean connectedNotified = false;
    /**
     * One of the conditions in isConnectedState; connect sets it before updateInternals so that
     * loadAntennaMapping's connection check passes during setup.
     */
    private boolean transportReady = false;
    private Thread packetHandlerThread = null;
    /**
     * Monitor shared by the read thread, which notifies after every read, the packet handler
     * thread, which waits on it while no bytes are buffered, and dispose.
     */
    Object packetLock = new Object();
    private Thread notifyThread = null;
    /**
     * FIFO of listener callbacks, also used as its own monitor by enqueueNotification, the notify
     * thread and dispose.
     */
    private LinkedList<PendingNotification> notificationQueue = new LinkedList<PendingNotification>();
    public ReaderListener listener = null;
    public ExtraListener extraListener = null;
    public SecondaryListener secondaryListener = null;
    /**
     * Receive event packets that NotificationDispatcher does not hand to a listener.
     */
    private LinkedList<InventoryHandler> inventoryHandlers = new LinkedList<InventoryHandler>();
    /**
     * Accumulates bytes from the read thread; only the packet handler thread advances through it.
     */
    private PacketReader packetReader = new PacketReader(this);
    /**
     * The command awaiting a reply; set and read under responseLock, and set back to null by
     * exchangeCommand after each attempt.
     */
    private Command lastCommand = null;
    private Command lastResponse = null;
    /**
     * Cleared at the start of each attempt; exchangeCommand throws error 4103 when it is set after
     * the wait.
     */
    private boolean invalidPacket = false;
    /**
     * Lets exchangeCommand skip its wait when the reply has already been matched before it reaches
     * the wait.
     */
    private boolean responseReceived = false;
    private Object responseLock = new Object();
    /**
     * exchangeCommand waits on this after queuing a command, and the write thread notifies it
     * after each write attempt, whether or not it failed.
     */
    private Object writeLock = new Object();
    /**
     * Ends the notify and packet handler loops and stops log and notification queuing.
     */
    private boolean disposed = false;
    /**
     * Returned to callers by getInventoryBuffer; cleared by stopInventoryInternal(true) and
     * disconnect.
     */
    private TagBuffer inventoryBuffer = new TagBuffer();
    /**
     * When non-null, the notify thread hands callbacks to it instead of running them on the notify
     * thread.
     */
    private Dispatcher dispatcher = null;
    /**
     * Groups that loadSettings and applySettings may request. It starts as bits 0 to 29, the
     * thirty groups mergeSettings knows, and updateInternals narrows it to the groups the reader
     * reported.
     */
    private int allowedSetupMask;
    private ReaderInfo readerInfo;
    private boolean antennasLoaded;
    private AntennaInfo[] antennaMapping;
    /**
     * Merged copy of the reader's setup groups; its mask records which groups have been filled.
     * disconnect sets it to null and mergeSettings recreates it.
     */
    private ReaderSettings settings;
    private ReaderStatus statusInfo;
    /**
     * When false or statusInfo is null, readStatusInfo asks the reader again; readModuleName and
     * disconnect force that.
     */
    private boolean statusValid;
    private TagBuffer cachedBuffer;
    private Hashtable<byte[], Object> cache;
    /**
     * Last arguments used to start extended streaming, kept so restoreAfterBoot can start it again
     * with the same sources.
     */
    private StreamSource streamSource;
    private AntennaSource[] antennaSources;
    /**
     * Flags for long-running reader modes. Each is set only after its start command succeeds and
     * is cleared by its stop method, by stopStreamingLocal, disconnect or readLoop exit, by a
     * start failure in restoreAfterBoot, or, for the streaming and alarm flags, when an event
     * reports the mode stopped.
     */
    private boolean extendedStreaming;
    private boolean inventoryStreaming;
    private TraceConfig traceConfig;
    private int traceFlags;
    private boolean traceEnabled;
    private boolean alarmActive;
    /**
     * Handshake flag and monitor: readLoop sets the flag and notifies when it starts, and connect
     * waits on it so commands are not sent before the read thread runs.
     */
    boolean readReady;
    Object readLock;
    /**
     * Same handshake for the write thread, set by writePacketLoop after it has cleared the command
     * queue.
     */
    boolean writeReady;
    Object writeReadyLock;
    /**
     * Commands waiting for the write thread; a Command with id 0 is the marker that ends
     * writePacketLoop.
     */
    private BlockingQueue<Command> commandQueue;
    /**
     * Bitmask of enabled log levels: logVerbose uses 1, logError 2 and logDebug 8, and logPacket
     * additionally needs bit 8. The default 2 passes errors only.
     */
    protected int logFlags;

    /**
     * Starts without a transport; setTransport must be called before connect.
     */
    public ReaderConnection() {
        this(null);
    }

    /**
     * Starts the notify and packet handler threads at once, so every instance owns two running
     * threads until dispose.
     */
    public ReaderConnection(Transport transport) {
        this.allowedSetupMask = 0x3FFFFFFF;
        this.readerInfo = null;
        this.antennasLoaded = false;
        this.antennaMapping = null;
        packThreeBytes(1, 9, 65);
        packThreeBytes(2, 1, 65);
        packThreeBytes(2, 4, 66);
        packThreeBytes(3, 3, 67);
        packThreeBytes(4, 0, 65);
        packThreeBytes(4, 9, 72);
        this.settings = new ReaderSettings();
        this.statusInfo = null;
        this.statusValid = false;
        this.cachedBuffer = new TagBuffer();
        this.cache = new Hashtable<byte[], Object>();
        this.streamSource = null;
        this.antennaSources = null;
        this.extendedStreaming = false;
        this.inventoryStreaming = false;
        this.traceConfig = null;
        this.traceFlags = 0;
        this.traceEnabled = false;
        this.alarmActive = false;
        this.readReady = false;
        this.readLock = null;
        this.writeReady = false;
        this.writeReadyLock = null;
        // Unbounded, so put in exchangeCommand and disconnect never blocks.
        this.commandQueue = new LinkedBlockingQueue<Command>();
        this.logFlags = 2;
        // Waits while the queue is empty, then drains it, running each callback either directly on
        // this thread or through the dispatcher. A callback queued while no listener is set is
        // dropped without running.
        this.notifyTask = new Runnable() {
            public void run() {
                ReaderConnection.this.logVerbose("NotifyThread ENTER");
                while (!(ReaderConnection.this.disposed)) {
                    try {
                        synchronized (ReaderConnection.this.notificationQueue) {
                            // The emptiness test and the wait share the monitor that
                            // enqueueNotification notifies under, so a notification queued in
                            // between still wakes this thread; the disposed test keeps it from
                            // waiting after dispose.
                            if (ReaderConnection.this.notificationQueue.isEmpty() && !ReaderConnection.this.disposed) {
                                ReaderConnection.this.notificationQueue.wait();
                            }
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    while (!(ReaderConnection.this.disposed) && !ReaderConnection.this.notificationQueue.isEmpty()) {
                        ReaderConnection.PendingNotification n;
                        synchronized (ReaderConnection.this.notificationQueue) {
                            // Only the removal is locked, so callbacks run with the queue free and
                            // may queue further notifications without blocking on themselves.
                            n = ReaderConnection.this.notificationQueue.remove();
                        }
                        if (ReaderConnection.this.listener != null) {
                            if (ReaderConnection.this.dispatcher == null) {
                                n.callback.run();
                            } else {
                                ReaderConnection.this.dispatcher.dispatch(n.callback);
                            }
                        }
                    }
                }
                ReaderConnection.this.logVerbose("NotifyThread EXIT");
            }
        };
        this.connectingFlag = false;
        // Waits on packetLock while packetReader is empty, then parses everything buffered;
        // dispose's notify ends the wait and the loop.
        this.packetTask = new Runnable() {
            public void run() {
                ReaderConnection.this.logVerbose("PacketHandlerThread ENTER");
                while (!disposed) {
                    // Checked under packetLock, which readLoop holds to notify after each read,
                    // so a read between the check and the wait still wakes this thread.
                    synchronized (packetLock) {
                        if (packetReader.isEmpty() && !disposed) {
                            try {
                                packetLock.wait();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (!disposed) {
                        // Drains every complete packet that is buffered, not just one.
                        processIncoming();
                    }
                }
                ReaderConnection.this.logVerbose("PacketHandlerThread EXIT");
            }
        };
        // Header of the last acknowledged packet, kept with its arrival time to drop a repeat that
        // arrives within five seconds.
        this.lastHeader = new PacketHeader();
        this.lastPacketTime = 0L;
        this.readTask = new Runnable() {
            public void run() {
                ReaderConnection.this.readLoop();
            }
        };
        this.writeTask = new Runnable() {
            public void run() {
                ReaderConnection.this.writePacketLoop();
            }
        };
        this.writeFailed = false;
        this.transport = transport;

        // The read and write locks are created after these threads start; only connect and the
        // threads it starts use them, and connect can only run after the constructor has returned.
        this.notifyThread = new Thread(this.notifyTask);
        this.notifyThread.start();
        this.packetHandlerThread = new Thread(this.packetTask);
        this.packetHandlerThread.start();
        this.readLock = new Object();
        this.writeReadyLock = new Object();
    }

    private void onSettingsChanged() {
    }

    /**
     * Rounds a bit count up to whole bytes: 13 bits give 13 / 8 = 1 with remainder 5, so 2 bytes;
     * zero or negative counts give 0.
     */
    public static int bytesForBits(int bits) {
        if (bits <= 0) {
            return 0;
        } else {
            int ints = bits / 8;
            if ((bits % 8) != 0) {
                ints++;
            }
            return ints;
        }
    }

    /**
     * Runs when the reader reports a boot. After a 200 ms pause it refreshes the cached state and,
     * in app mode, resends the setup groups sent since connect and restarts each streaming, trace
     * or alarm mode that was active. A restart that fails clears its flag and logs an error. It
     * runs on the notify thread, so queued notifications wait until its commands finish.
     */
    private void restoreAfterBoot(boolean appMode) {
        // A boot reported while no transport is connected leaves all state as it is.
        if ((this.transport == null) || (!this.transport.isConnected())) {
            return;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        if (!appMode) {
            // While connect is running it performs its own updateInternals, so a boot event during
            // connect skips the refresh to avoid a second one.
            if (!this.connectingFlag) {
                // With "B", updateInternals fetches only reader info; settings, antenna mapping
                // and status loading all require "A".
                updateInternals("B");
            }
            return;
        }
        if (!this.connectingFlag) {
            // Setup groups go back to the reader before the refresh, so the refreshed settings
            // reflect them.
            reapplySetupFlags();
            updateInternals("A");
        }
        if (this.inventoryStreaming) {
            try {
                startStreaming();
            } catch (Exception ex) {
                this.inventoryStreaming = false;
                logError("Failed to start inventory streaming on boot.");
            }
        }
        if (this.extendedStreaming) {
            try {
                startExtendedStreaming(this.streamSource, this.antennaSources);
            } catch (Exception ex) {
                this.extendedStreaming = false;
                logError("Failed to start inventory extended streaming on boot.");
            }
        }
        if (this.traceEnabled) {
            try {
                // Reuses the configuration recorded when tracing was started with flag bit 2.
                startTraceTag(this.traceConfig.first, this.traceConfig.second, this.traceConfig.third, this.traceConfig.fourth, this.traceFlags);
            } catch (Exception ex) {
                this.traceEnabled = false;
                logError("Failed to start trace tag on boot.");
            }
        }
        if (this.alarmActive) {
            try {
                startAlarm();
            } catch (Exception ex) {
                this.alarmActive = false;
                logError("Failed to start NXP Alarm streaming on boot.");
            }
        }
    }

    /**
     * Fallback when the reader's antenna mapping cannot be read: 32 entries indexed 0 to 31 and
     * named "Default 0" to "Default 31". Marking them loaded stops loadAntennaMapping from
     * querying again until the cache is cleared.
     */
    private void initDefaultAntennas() {
        this.antennaMapping = new AntennaInfo[32];
        for (int i = 0; i < this.antennaMapping.length; i++) {
            this.antennaMapping[i] = new AntennaInfo();
            this.antennaMapping[i].index = i;
            this.antennaMapping[i].name = "Default " + i;
        }
        this.antennasLoaded = true;
    }

    /**
     * Whole-array form of bytesToHexRange.
     */
    public static String bytesToHex(byte[] bytes) {
        return bytesToHexRange(bytes, 0, bytes.length);
    }

    /**
     * Produces two uppercase hex digits per byte, so {0x0A, 0xFF} gives "0AFF". The 0xFF mask
     * turns negative bytes into 0..255 before formatting, and the zero prefix pads values below
     * 0x10.
     */
    public static String bytesToHexRange(byte[] bytes, int offset, int count) {
        StringBuffer buffer = new StringBuffer(count * 2);
        for (int x = 0; x < count; x++) {
            int value = bytes[offset + x];
            value &= 0xFF;
            if (value < 0x10) {
                buffer.append('0');
            }
            buffer.append(Integer.toHexString(value));
        }
        return buffer.toString().toUpperCase();
    }

    /**
     * Copies from s only the groups whose bits are set in included: bit 0 is setting1 through bit
     * 29 setting30. For example, included 0x20 | 0x80 copies setting6 and setting8. The cached
     * mask is ORed with included, so groups already loaded stay marked.
     */
    private void mergeSettings(ReaderSettings s, int included) {
        // settings is null after disconnect; a fresh object is started so the merge can proceed.
        if (this.settings == null) {
            this.settings = new ReaderSettings();
        }
        if ((included & 0x1) != 0) {
            this.settings.setting1 = s.setting1;
        }
        if ((included & 0x2) != 0) {
            this.settings.setting2 = s.setting2;
        }
        if ((included & 0x4) != 0) {
            this.settings.setting3 = s.setting3;
        }
        if ((included & 0x8) != 0) {
            this.settings.setting4 = s.setting4;
        }
        if ((included & 0x10) != 0) {
            this.settings.setting5 = s.setting5;
        }
        if ((included & 0x20) != 0) {
            this.settings.setting6 = s.setting6;
        }
        if ((included & 0x40) != 0) {
            this.settings.setting7 = s.setting7;
        }
        if ((included & 0x80) != 0) {
            this.settings.setting8 = s.setting8;
        }
        if ((included & 0x100) != 0) {
            this.settings.setting9 = s.setting9;
        }
        if ((included & 0x200) != 0) {
            this.settings.setting10 = s.setting10;
        }
        if ((included & 0x400) != 0) {
            this.settings.setting11 = s.setting11;
        }
        if ((included & 0x800) != 0) {
            this.settings.setting12 = s.setting12;
        }
        if ((included & 0x1000) != 0) {
            this.settings.setting13 = s.setting13;
        }
        if ((included & 0x2000) != 0) {
            this.settings.setting14 = s.setting14;
        }
        if ((included & 0x4000) != 0) {
            this.settings.setting15 = s.setting15;
        }
        if ((included & 0x8000) != 0) {
            // Pair groups are copied field by field into the cached object rather than by
            // replacing the reference.
            this.settings.setting16.first = s.setting16.first;
            this.settings.setting16.second = s.setting16.second;
        }
        if ((included & 0x10000) != 0) {
            this.settings.setting17.first = s.setting17.first;
            this.settings.setting17.second = s.setting17.second;
        }
        if ((included & 0x20000) != 0) {
            this.settings.setting18.first = s.setting18.first;
            this.settings.setting18.second = s.setting18.second;
        }
        if ((included & 0x40000) != 0) {
            this.settings.setting19 = s.setting19;
        }
        if ((included & 0x80000) != 0) {
            this.settings.setting20 = s.setting20;
        }
        if ((included & 0x100000) != 0) {
            this.settings.setting21 = s.setting21;
        }
        if ((included & 0x200000) != 0) {
            this.settings.setting22 = s.setting22;
        }
        if ((included & 0x400000) != 0) {
            this.settings.setting23 = s.setting23;
        }
        if ((included & 0x800000) != 0) {
            // The copy runs over the cached array's length, so s.setting24 must be at least that
            // long.
            for (int i = 0; i < this.settings.setting24.length; i++) {
                this.settings.setting24[i] = s.setting24[i];
            }
        }
        if ((included & 0x1000000) != 0) {
            this.settings.setting25 = s.setting25;
        }
        if ((included & 0x2000000) != 0) {
            this.settings.setting26 = s.setting26;
        }
        if ((included & 0x4000000) != 0) {
            this.settings.setting27.first = s.setting27.first;
            this.settings.setting27.second = s.setting27.second;
        }
        if ((included & 0x8000000) != 0) {
            for (int x = 0; x < this.settings.setting28.length; x++) {
                this.settings.setting28[x] = s.setting28[x];
            }
        }
        if ((included & 0x10000000) != 0) {
            this.settings.setting29 = s.setting29;
        }
        if ((included & 0x20000000) != 0) {
            this.settings.setting30 = s.setting30;
        }
        // Marks the copied groups as present, which lets loadSettings skip groups that are already
        // cached.
        this.settings.mask |= included;
        onSettingsChanged();
    }

    /**
     * Resets the cached settings, reader info and antenna flag, then fetches reader info; failure
     * there returns false. "A" or "B" is used as the module name directly, while any other value
     * asks the reader. Only "A" loads all setup groups, the antenna mapping and the status, and
     * only reader info or setup failures make it return false.
     */
    private boolean updateInternals(String flag) {
        String moduleName;

        logVerbose("update " + flag);
        this.settings = new ReaderSettings();
        this.readerInfo = null;
        this.antennasLoaded = false;
        try {
            this.readerInfo = getReaderInfo();
            String hwVariant = this.readerInfo.name.toUpperCase();
            if (!hwVariant.toUpperCase().contains("05WL2")) {
                boolean is10W = hwVariant.contains("10W");
            }
        } catch (Exception ex) {
            logError("updateInternals() : reader info error");
            return false;
        }
        // Zeroed while loading, then set to exactly the groups the reader returned, so afterwards
        // only those groups can be loaded or applied.
        this.allowedSetupMask = 0;
        try {
            if ((flag.equals("A")) || (flag.equals("B"))) {
                moduleName = flag;
            } else {
                moduleName = readModuleName();
            }
            if (moduleName.equals("A")) {
                // Flags 0 bypasses the allowed-mask check in loadSettings and requests every
                // group.
                loadSettings(0);
            }
            this.allowedSetupMask = this.settings.mask;
        } catch (Exception ex) {
            logError("updateInternals() : module setup error");
            return false;
        }
        if (moduleName.equals("A")) {
            try {
                loadAntennaMapping();
            } catch (Exception ex) {
                // Failures here are swallowed; loadAntennaMapping itself falls back to the 32
                // default entries when its command fails.
                this.antennasLoaded = false;
            }
        }
        if (moduleName.equals("A")) {
            try {
                readStatusInfo();
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * Body of the write thread. It clears commands left from an earlier session, signals connect
     * that it is running, then writes one queued command at a time. It exits on the id 0 marker,
     * on dispose, or when the transport is gone or disconnected. Every attempt ends with a notify
     * on writeLock so the waiting exchangeCommand can check writeFailed.
     */
    private void writePacketLoop() {
        try {
            this.writeThread.setPriority(this.writeThread.getPriority() + 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Clearing happens before the ready signal, so commands queued by connect after the
        // handshake are not lost.
        this.commandQueue.clear();
        synchronized (this.writeReadyLock) {
            this.writeReady = true;
            this.writeReadyLock.notifyAll();
        }
        logVerbose("WriteThread ENTER");
        Command cmd = null;
        while (true) {
            try {
                cmd = this.commandQueue.take();
            } catch (InterruptedException take_ex) {
            }
            // The id 0 marker is queued by disconnect.
            if (cmd.getId() == 0) {
                break;
            }
            if (this.disposed) {
                break;
            }
            Transport transport = this.transport;
            if ((transport == null) || (!transport.isConnected())) {
                break;
            }
            // exchangeCommand holds writeLock from its put until its wait begins, so this write
            // and its notify cannot happen before the caller is waiting.
            synchronized (this.writeLock) {
                try {
                    // A return of -1 or any exception marks the write failed; exchangeCommand then
                    // disconnects the transport and throws IOException.
                    if (PacketCodec.write(this.transport, cmd) == -1) {
                        log(2, "exchangeCommand() " + cmd.getId() + "; write failure");
                        this.writeFailed = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.writeFailed = true;
                }
                this.writeLock.notifyAll();
            }
        }
        logVerbose("WriteThread EXIT");
    }

    /**
     * Result of parsePacket: the first two bytes as header, the optional next two as extra, and
     * the rest as payload.
     */
    public static class PacketData {

        public int header = 0;
        public int extra = 0;
        public byte[] payload = null;

        public PacketData() {
        }
    }

    /**
     * Splits a raw packet when bit 0x200 of moduleSetup is set, otherwise returns null. The first
     * two bytes form a big-endian header; when its top bit is set, bytes 2 and 3 form extra and
     * the payload starts at 4, otherwise it starts at 2. For example, {0x00, 0x05, 0xAA, 0xBB}
     * gives header 5 and a two-byte payload.
     */
    public static PacketData parsePacket(int moduleSetup, byte[] inarr) {
        if ((moduleSetup & 0x200) == 0) {
            return null;
        }

        PacketData out = new PacketData();
        int arrlen = inarr.length;
        int protohdr = ((inarr[0] & 0xFF) << 8) | (inarr[1] & 0xFF);

        // For example, header 0x8001 has the top bit set and takes the four-byte form.
        if ((protohdr & 0x8000) != 0) {
            int extlen = ((inarr[2] & 0xFF) << 8) | (inarr[3] & 0xFF);

            // A packet with nothing after its header fields has no payload and gives null.
            if (arrlen <= 4) {
                return null;
            }
            out.payload = new byte[arrlen - 4];
            // The payload follows the extra value. With the top bit set it holds arrlen - 4
            // bytes, so a 10-byte array gives a 6-byte payload.
            System.arraycopy(inarr, 4, out.payload, 0, arrlen - 4);
            out.header = protohdr;
            out.extra = extlen;
        } else {
            if (arrlen <= 2) {
                return null;
            }
            out.payload = new byte[arrlen - 2];
            System.arraycopy(inarr, 2, out.payload, 0, arrlen - 2);
            out.header = protohdr;
        }
        return out;
    }

    /**
     * Wraps an event command in a NotificationDispatcher and queues it; any exception from that is
     * swallowed so the packet handler thread keeps running.
     */
    private void notifyListener(final Command response, final boolean compressNotifications) {
        if (((this.listener != null) || (this.inventoryHandlers != null)) && (!this.disposed)) {
            try {
                NotificationDispatcher s = new NotificationDispatcher(response);
                enqueueNotification(s, response, compressNotifications);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Body of the read thread. It reads into a 4096-byte buffer and appends what arrives to
     * packetReader until the transport is gone or disconnected. Read exceptions are printed and
     * the loop continues; only the connection check ends it. On exit it clears the mode flags and
     * the cached reader state, raises onDisconnected if onConnected had been raised, and sets
     * readThread to null.
     */
    private void readLoop() {
        byte[] buffer = new byte[4096];
        try {
            this.readThread.setPriority(this.readThread.getPriority() + 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        synchronized (this.readLock) {
            this.readReady = true;
            this.readLock.notifyAll();
        }
        logVerbose("ReadThread ENTER");
        while (true) {
            Transport transport = this.transport;
            if ((transport == null) || (!transport.isConnected())) {
                break;
            }
            try {
                int count = this.transport.read(buffer);
                if (count > 0) {
                    logPacket(buffer, count, true);
                    this.packetReader.append(buffer, count);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Notifies after every read, including empty or failed ones, so the packet handler
            // thread rechecks the buffer.
            synchronized (this.packetLock) {
                this.packetLock.notifyAll();
            }
        }
        logVerbose("ReadThread EXIT");
        // Once the link is gone the reader is treated as having no active modes, and the cached
        // info must be fetched again on the next connect.
        this.extendedStreaming = false;
        this.inventoryStreaming = false;
        this.traceEnabled = false;
        this.alarmActive = false;
        this.antennaMapping = null;
        this.antennasLoaded = false;
        this.statusValid = false;
        this.statusInfo = null;
        this.readerInfo = null;
        this.transportReady = false;
        if (this.listener != null && this.connectedNotified) {
            notifyAsync(new Runnable() {
                public void run() {
                    ReaderConnection.this.listener.onDisconnected();
                }
            });
        }
        this.connectedNotified = false;
        this.readThread = null;
    }

    /**
     * Resends the groups recorded in pendingFlags using the cached settings; returns false if the
     * setup command fails and true when there is nothing to send.
     */
    private boolean reapplySetupFlags() {
        int flags = this.pendingFlags;
        if (flags != 0) {
            try {
                applySettings(this.settings, flags);
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the notify thread and routes one event command by id to the matching listener
     * method. Each case reads the listener field once into a local, so it is tested and called on
     * the same reference. Ids with no case, and id 144 when no secondary listener is set, go to
     * the inventory handlers.
     */
    private class NotificationDispatcher
            implements Runnable {

        private StreamEventData pendingStream = new StreamEventData();
        private NxpAlarmData pendingAlarm = new NxpAlarmData();
        private MaskEventData pendingStats = new MaskEventData();
        private BgScanData pendingExtra = new BgScanData();
        private Command response;

        public NotificationDispatcher(Command response) {
            this.response = response;
        }

        public void run() {
            boolean unhandled = false;
            switch (response.getId()) {
                case 128: {
                    // A case-insensitive result of "app" means app mode; any other value takes the
                    // non-app path in restoreAfterBoot.
                    boolean appMode = ((ConnectEvent) response).getResult().compareToIgnoreCase("app") == 0;
                    // Cleared so that the next getReaderInfo fetches fresh info from the rebooted
                    // reader.
                    readerInfo = null;
                    // Restoring runs before onBoot, so the listener is called after setup groups
                    // and modes have been reapplied.
                    restoreAfterBoot(appMode);
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onBoot(((ConnectEvent) response).getResult());
                    }
                    break;
                }
                case 129: {
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onError(((ErrorEvent) response).getResult());
                    }
                    break;
                }
                case 130: {
                    pendingStream = ((InfoEvent) response).getResult();
                    // Stays true only if streaming was marked active and this event does not
                    // report it stopped.
                    inventoryStreaming = inventoryStreaming && !pendingStream.stopped;
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onInventoryStream(pendingStream);
                    }
                    break;
                }
                case 132: {
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onStats(((StatsEvent) response).getResult());
                    }
                    break;
                }
                case 133: {
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onAlarm(((AlarmEvent) response).getResult());
                    }
                    break;
                }
                case 134: {
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onTag(((TagEvent) response).getResult());
                    }
                    break;
                }
                case 135: {
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onMode(((ModeEvent) response).getResult());
                    }
                    break;
                }
                case 136: {
                    pendingStream = ((RecordsEvent) response).getResult();
                    // Same rule as inventory streaming, for the extended mode.
                    extendedStreaming = extendedStreaming && !pendingStream.stopped;
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onInventoryExtendedStream(pendingStream);
                    }
                    break;
                }
                case 137: {
                    pendingAlarm = ((NxpAlarmEvent) response).getResult();
                    // Same rule for the alarm mode.
                    alarmActive = alarmActive && !pendingAlarm.stopped;
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onNxpAlarm(pendingAlarm);
                    }
                    break;
                }
                case 138: {
                    pendingStats = ((MaskEvent) response).getResult();
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onMask(pendingStats);
                    }
                    break;
                }
                case 141: {
                    pendingExtra = ((BgScanNotifyEvent) response).getResult();
                    ReaderListener l = listener;
                    if (l != null) {
                        l.onBgScan(pendingExtra);
                    }
                    break;
                }
                case 143: {
                    ExtraListener el = extraListener;
                    if (el != null) {
                        el.onGpio(((GpioEvent) response).getResult());
                    }
                    break;
                }
                case 144: {
                    SecondaryListener sec = secondaryListener;
                    if (sec != null) {
                        sec.onDbQuery(((DbQuery) response).getResult());
                        break;
                    }
                }
                // falls through when no secondary listener is set
                default:
                    unhandled = true;
                    break;
            }

            /* Pass unhandled event packets to the inventory handlers */
            if (unhandled && (inventoryHandlers.size() > 0)) {
                try {
                    // An unhandled response that is not an EventPacketCommand fails this cast; the
                    // exception is printed and no handler is called.
                    EventPacketCommand e = (EventPacketCommand) response;
                    PacketEvent packetEvent = e.getResult();

                    for (InventoryHandler h : inventoryHandlers) {
                        h.onPacketEvent(packetEvent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Queue entry pairing a callback with the event that produced it; command is null for entries
     * from notifyAsync, which are therefore never compressed.
     */
    private class PendingNotification {

        Command command = null;
        Runnable callback = null;

        PendingNotification(Command command, Runnable callback) {
            this.command = command;
            this.callback = callback;
        }
    }
    Runnable notifyTask;
    /**
     * True for the duration of connect, so boot events do not start a second updateInternals.
     */
    private boolean connectingFlag;
    Runnable packetTask;
    PacketHeader lastHeader;
    long lastPacketTime;
    Runnable readTask;
    Runnable writeTask;
    /**
     * Written by the write thread and read by the calling thread in exchangeCommand; volatile so
     * the caller sees the write thread's result.
     */
    private volatile boolean writeFailed;
    /**
     * Number of send attempts per exchangeCommand call: a timeout or a resend request from the
     * device uses up one attempt.
     */
    static final int CONNECT_MAX_RETRIES = 2;

    /**
     * Parses buffered packets until packetReader is empty. Type 4 is logged and skipped, type 3 is
     * handled, and any other type leaves the loop until the read thread signals again. A handled
     * packet is either matched as the reply to lastCommand or, if its command carries flag bit 1,
     * queued as an event. Exceptions are printed and parsing continues.
     */
    private void processIncoming() {
        while (!packetReader.isEmpty()) {
            try {
                packetReader.advance();
                if (packetReader.getType() == 4) {
                    log(2, "Invalid packet");
                    continue;
                }

                if (packetReader.getType() == 3) {
                    boolean notify;
                    boolean compress;
                    int commandId;
                    Command target;
                    // Matching and setting lastResponse happen under the same lock exchangeCommand
                    // holds while it sets up the exchange, so a reply cannot be matched against a
                    // half-prepared command.
                    synchronized (responseLock) {
                        byte[] data = packetReader.getData();
                        PacketHeader header = packetReader.getHeader();
                        compress = true;
                        if ((header.flags & 4) != 0) {
                            // The device expects an acknowledgement for this packet
                            transport.write(ackFrame, ackFrame.length);
                            // A repeat of the previous acknowledged header within 5000 ms is
                            // dropped.
                            if (header.isDuplicate(lastHeader) && (System.currentTimeMillis() - lastPacketTime) < 5000) {
                                log(1, "Duplicate packet received");
                                continue;
                            }
                            lastHeader.record(header);
                            lastPacketTime = System.currentTimeMillis();
                        }
                        // Byte 0 is the command id and byte 1 its status.
                        commandId = PacketCodec.readUnsignedByte(data, 0);
                        int status = PacketCodec.readUnsignedByte(data, 1);
                        // Reusing the pending command object means the reply fills the caller's
                        // own command, which exchangeCommand then returns and the public methods
                        // cast back.
                        if ((lastCommand != null) && (lastCommand.getId() == commandId)) {
                            target = lastCommand;
                        } else {
                            target = Command.create(this, commandId);
                        }
                        if (target == null) {
                            log(1, "Unknown packet " + commandId);
                            notify = false;
                        } else {
                            boolean statusMapped = false;
                            // Status 66 carries a detail code in byte 2 that mapErrorCode
                            // converts, for example 4 becoming 4111, and such a reply gets no
                            // payload.
                            if (status == 66) {
                                status = mapErrorCode(PacketCodec.readUnsignedByte(data, 2));
                                statusMapped = true;
                            }
                            target.setHeader(header.flags, status);
                            // header.length counts the id and status bytes, so the payload is
                            // length - 2 bytes starting at offset 2.
                            if (!statusMapped && (header.length > 2)) {
                                target.setPayload(data, 2, header.length - 2);
                            }
                            // Flag bit 1 marks an unsolicited event that goes to the listeners
                            // instead of completing a command.
                            if ((target.getFlags() & 1) != 0) {
                                notify = true;
                            } else {
                                // A reply with id 0 is accepted as the response even when no
                                // matching command is pending.
                                if (((lastCommand != null) && (lastCommand.getId() == target.getId())) || (target.getId() == 0)) {
                                    // A successful setup reply for different flags than the last
                                    // loadSettings request is dropped, and the caller keeps
                                    // waiting for the matching one.
                                    if (lastCommand.getId() == 34 && target.getStatus() == 0 && ((SetupCommand) target).getFlags() != setupFlags) {
                                        log(2, "Different setup flags received. Ignore packet..");
                                        continue;
                                    }
                                    lastResponse = target;
                                    responseReceived = true;
                                    // Wakes exchangeCommand; responseReceived covers a reply that
                                    // arrives before it starts waiting.
                                    responseLock.notifyAll();
                                } else {
                                    log(1, "Unexpected packet " + target.getId());
                                }
                                notify = false;
                            }
                        }
                    }
                    // Only events with ids 59 and 130 may be compressed in the notification queue;
                    // the others keep every occurrence.
                    if (notify) {
                        if (commandId != 59 && commandId != 130) {
                            compress = false;
                        }
                        notifyListener(target, compress);
                    }
                    continue;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                continue;
            }
            break;
        }
    }

    /**
     * Disconnects the current transport first; with a disposed object that disconnect throws
     * before the new transport is stored.
     */
    public void setTransport(Transport transport) throws NurApiException, InterruptedException {
        if (this.transport != null) {
            disconnect();
        }
        this.transport = transport;
    }

    /**
     * Sends a StreamingCommand built with true; the cached mode flags are left unchanged.
     */
    public void resetReader() throws NurApiException, IOException, TimeoutException {
        execute(new StreamingCommand(true));
    }

    /**
     * The mode is recorded only after the command succeeds, kept as a one-element antenna array so
     * restoreAfterBoot can restart it through startExtendedStreaming.
     */
    public void setSingleAntennaStreaming(StreamSource source, AntennaSource antenna) throws NurApiException, IOException, TimeoutException {
        execute(new StreamingCommand(source, antenna, true));
        this.streamSource = source;
        this.antennaSources = new AntennaSource[1];
        this.antennaSources[0] = antenna;
        this.extendedStreaming = true;
    }

    /**
     * Stores the caller's antenna array itself for a later restart, and only after the command
     * succeeds.
     */
    public void startExtendedStreaming(StreamSource source, AntennaSource[] antennas) throws NurApiException, IOException, TimeoutException {
        execute(new StreamingCommand(source, antennas, true));
        this.streamSource = source;
        this.antennaSources = antennas;
        this.extendedStreaming = true;
    }

    public void startStreaming() throws NurApiException, IOException, TimeoutException {
        execute(new InventoryStreamCommand(false));
        this.inventoryStreaming = true;
    }

    public void stopInventory() throws NurApiException, IOException, TimeoutException {
        stopInventoryInternal(true);
    }

    /**
     * Sends a StopCommand with mode 1 and ignores any failure; the mode flags are cleared either
     * way, so local state shows nothing running even if the reader did not answer.
     */
    public void stopStreamingLocal() {
        Command stopCmd = new StopCommand();
        stopCmd.mode = 1;
        try {
            execute(stopCmd);
        } catch (Exception ex) {
        }
        this.extendedStreaming = false;
        this.inventoryStreaming = false;
        this.traceEnabled = false;
        this.alarmActive = false;
    }

    /**
     * Optionally clears the local inventory buffer before sending the reset command.
     */
    public void stopInventoryInternal(boolean clearBuffer) throws NurApiException, IOException, TimeoutException {
        if (clearBuffer) {
            inventoryBuffer.clear();
        }
        execute(new InventoryResetCommand());
    }

    /**
     * Clears the stored sources so a later boot does not restart extended streaming.
     */
    public void stopExtendedStreaming() throws NurApiException, IOException, TimeoutException {
        execute(new StreamingCommand());
        this.streamSource = null;
        this.antennaSources = null;
        this.extendedStreaming = false;
    }

    /**
     * Requires a transport, a live object and no leftover threads, and returns at once if already
     * connected. It connects the transport, starts the read and write threads and waits up to 5 s
     * for each, checks the link by reading the serial number, then fills the caches with
     * updateInternals. connFailedAt records the failed stage (1 transport, 2 thread sync, 3
     * verification). On failure it tears everything down and throws; on success it queues
     * onConnected.
     */
    public void connect() throws Exception {
        boolean failed;
        int connFailedAt;

        if (this.transport == null) {
            throw new NurApiException("No transport");
        }
        if (this.disposed) {
            throw new NurApiException("Object disposed");
        }
        if (this.readThread != null) {
            throw new NurApiException("ReadThread already created!");
        }
        if (this.writeThread != null) {
            throw new NurApiException("WriteThread already created!");
        }
        if (isConnectedState()) {
            return;
        }
        this.transportReady = false;
        this.connectedNotified = false;
        this.connectingFlag = true;
        this.pendingFlags = 0;
        try {
            // AbstractMethodError is raised when the transport class lacks disableAck; ACK then
            // stays enabled.
            if (this.transport.disableAck()) {
                this.ackFlags &= ~1;
                logVerbose("Transport ACK disabled");
            }
        } catch (AbstractMethodError err) {
            logVerbose("Old transport library detected, missing disableAck() method. ACK will remain enabled");
        }
        connFailedAt = 0;
        failed = false;
        try {
            this.transport.connect();
            logVerbose("Transport connect() called");
            this.readReady = false;
            this.readThread = new Thread(this.readTask);
            this.readThread.start();
            this.writeReady = false;
            this.writeThread = new Thread(this.writeTask);
            this.writeThread.start();
        } catch (Exception tex) {
            logError("Transport connect failed");
            failed = true;
            connFailedAt = 1;
        }
        if (!failed) {
            connFailedAt = 2;
            try {
                synchronized (this.readLock) {
                    // The flag is tested under the lock so a ready signal sent before the wait is
                    // not missed; a 5 s timeout passes silently, and the serial number request
                    // then decides success.
                    if (!this.readReady) {
                        this.readLock.wait(5000);
                    }
                }
                synchronized (this.writeReadyLock) {
                    if (!this.writeReady) {
                        this.writeReadyLock.wait(5000);
                    }
                }
                connFailedAt = 3;
                // The first real exchange; a timeout or error here counts as stage 3.
                getSerialNumber();
                connFailedAt = 0;
            } catch (java.lang.Exception syncEx) {
                if (connFailedAt == 2) {
                    logError("Sync with threads failed.");
                } else {
                    logError("Connection verification failed.");
                }
                failed = true;
            }
        }
        // Set before updateInternals, even after a failure, because loadAntennaMapping needs
        // isConnectedState to be true; the failure path then disconnects.
        this.transportReady = true;
        if (!failed) {
            if (updateInternals("")) {
                failed = false;
            } else {
                failed = true;
            }
        }
        this.connectingFlag = false;
        if (failed) {
            try {
                // Closing the transport first makes readLoop exit, so disconnect's join on the
                // read thread can finish.
                this.transport.disconnect();
            } catch (Exception e) {
            }
            try {
                disconnect();
            } catch (Exception e2) {
            }
            switch (connFailedAt) {
                case 1:
                    logError("NurApi.connect() : failure.");
                    break;
                case 2:
                    logError("NurApi.connect() : read thread sync failed.");
                    break;
                case 3:
                    logError("NurApi.connect() : connection verification failed.");
                    break;
            }
            throw new Exception("NurApi.connect() : connection failed. connFailedAt " + connFailedAt);
        }
        if (this.listener != null) {
            notifyAsync(new Runnable() {
                public void run() {
                    ReaderConnection.this.listener.onConnected();
                }
            });
        }
        // Set after queuing onConnected, so readLoop raises onDisconnected only for sessions whose
        // connect completed.
        this.connectedNotified = true;
    }

    public void stopStreaming() throws NurApiException, IOException, TimeoutException {
        execute(new InventoryStreamCommand(true));
        this.inventoryStreaming = false;
    }

    /**
     * Runs a single inventory; the listener is handed to the command.
     */
    public InventoryResult inventory(int q, boolean append, int session, int antennaSelect, int target, byte[] eventMask, InventoryListener listener) throws NurApiException, IOException, TimeoutException {
        InventoryCommand cmd = new InventoryCommand(this, q, append, session, antennaSelect, target, eventMask, listener);
        cmd = (InventoryCommand) execute(cmd);
        return cmd.getResult();
    }

    /**
     * Flag bit 2 records the parameters so restoreAfterBoot can restart tracing after a boot; bit
     * 8 forgets them; with neither bit set the recorded trace state stays as it was.
     */
    public DeviceHandle startTraceTag(int timeout, int antennaMask, int scaleRSSI, byte[] filterBits, int flags) throws NurApiException, IOException, TimeoutException {
        TraceTagCommand cmd = new TraceTagCommand(flags, timeout, antennaMask, scaleRSSI, filterBits);
        cmd = (TraceTagCommand) execute(cmd);
        DeviceHandle h = cmd.getResult();
        if ((flags & 2) != 0) {
            this.traceConfig = new TraceConfig(timeout, antennaMask, scaleRSSI, filterBits);
            this.traceFlags = flags;
            this.traceEnabled = true;
        } else if ((flags & 8) != 0) {
            this.traceConfig = null;
            this.traceFlags = 0;
            this.traceEnabled = false;
        }
        return h;
    }

    /**
     * Disconnects and ends the notify and packet-handler threads. The object can't be connected
     * again.
     */
    public void dispose() throws NurApiException, InterruptedException {
        // Disconnects first, since disconnect throws once disposed is set.
        disconnect();
        // disposed is set while both monitors are held, so neither the packet handler nor the
        // notify thread can pass its check and then wait without waking.
        synchronized (this.packetLock) {
            synchronized (this.notificationQueue) {
                this.disposed = true;
                this.packetLock.notifyAll();
                this.notificationQueue.notifyAll();
            }
        }
    }

    /**
     * Clears the cached reader data even when no transport is set. With a connected transport it
     * stops streaming on the reader as far as possible and closes the transport, which ends
     * readLoop. It then waits up to 1 s for each thread, using the id 0 marker to end the write
     * thread, and finally clears the mode flags.
     */
    public void disconnect() throws NurApiException, InterruptedException {
        this.antennasLoaded = false;
        this.readerInfo = null;
        this.settings = null;
        this.statusValid = false;
        this.statusInfo = null;
        this.pendingFlags = 0;
        this.inventoryBuffer.clear();
        this.cachedBuffer.clear();
        this.cache.clear();
        if (this.transport == null) {
            return;
        }
        if (this.disposed) {
            throw new NurApiException("Object disposed");
        }
        if (this.transport.isConnected()) {
            try {
                stopStreamingLocal();
            } catch (Exception ex) {
            }
            try {
                this.transport.disconnect();
            } catch (Exception ex) {
                logError("NurApi::disconnect error: " + ex.getMessage());
            }
        }
        if (this.readThread != null) {
            this.readThread.join(1000L);
            this.readThread = null;
        }
        synchronized (this.writeLock) {
            // Always queued, even if no write thread runs; writePacketLoop clears the queue when
            // it next starts.
            this.commandQueue.put(new Command(0));
        }
        if (this.writeThread != null) {
            this.writeThread.join(1000L);
            this.writeThread = null;
        }
        this.extendedStreaming = false;
        this.inventoryStreaming = false;
        this.traceEnabled = false;
        this.alarmActive = false;
    }

    /**
     * Active only with bit 8 of logFlags. Each byte becomes two uppercase hex digits, negative
     * bytes included, so {0x0A, (byte) 0xFF} logs "IN: 0AFF" for incoming data.
     */
    public void logPacket(byte[] pkt, int len, boolean incoming) {
        if ((this.logFlags & 8) == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (incoming) {
            sb.append("IN: ");
        } else {
            sb.append("OUT: ");
        }

        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", pkt[i]));
        }
        logDebug(sb.toString());
    }

    /**
     * Timeout 0 makes exchangeCommand use the command's own timeout, or 8000 ms if that is 0 too.
     */
    public Command execute(Command cmd) throws NurApiException, IOException, TimeoutException {
        return exchangeCommand(cmd, 0);
    }

    public void sendFlaggedCommand(int flags, int mt, int mm, int ma, byte[] data) throws NurApiException, IOException, TimeoutException {
        execute(new WriteTagCommand(flags, true, 0, 0, 0, null, mt, mm, ma, data));
    }

    /**
     * Throws 4097 without a transport and 4098 when it is not connected. Each attempt sets up the
     * response slot, hands the command to the write thread and waits on responseLock. After a
     * timeout or a resend request it tries again while attempts remain, otherwise it throws
     * TimeoutException or NurApiException with the reply status. Status 0 ends the loop and
     * returns the reply, usually the caller's own command object.
     */
    public Command exchangeCommand(Command command, int timeout) throws NurApiException, IOException, TimeoutException {
        if (this.transport == null) {
            throw new NurApiException(4097);
        }
        if (!this.transport.isConnected()) {
            throw new NurApiException(4098);
        }
        int cmdId = command.getId();
        int usedTimeout = timeout;
        // For example, timeout 0 with a command timeout of 0 gives 8000 ms.
        if (usedTimeout == 0) {
            usedTimeout = command.getTimeout();
        }
        if (usedTimeout == 0) {
            usedTimeout = 8000;
        }
        log(1, "exchangeCommand() " + cmdId + "; timeout = " + usedTimeout);
        synchronized (this) {
            int retry = CONNECT_MAX_RETRIES;
            while (retry > 0) {
                retry--;
                // Binds the command to this connection before each attempt, retries included.
                command.bind(this);
                long startTime = System.currentTimeMillis();
                synchronized (this.responseLock) {
                    this.lastResponse = null;
                    this.lastCommand = command;
                    this.responseReceived = false;
                    this.invalidPacket = false;
                    this.writeFailed = false;
                    try {
                        synchronized (this.writeLock) {
                            // writeLock is held from the put until the wait begins, so the write
                            // thread's notify cannot be missed; a 10 s timeout passes without
                            // setting writeFailed.
                            this.commandQueue.put(command);
                            this.writeLock.wait(10000);
                        }
                    } catch (Exception wlex) {
                        wlex.printStackTrace();
                        this.writeFailed = true;
                    }
                    if (this.writeFailed) {
                        try {
                            log(2, "exchangeCommand() " + cmdId + "; call transport.disconnect()");
                            // A failed write closes the transport, which ends the read thread and
                            // marks the connection down.
                            this.transport.disconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        throw new IOException("Write failed");
                    }
                    try {
                        // responseLock has been held since before the command was queued, so the
                        // packet handler cannot record the reply until this wait releases it;
                        // responseReceived covers the case where it already has.
                        if (!this.responseReceived) {
                            Thread.yield();
                            this.responseLock.wait((long) usedTimeout);
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                long endTime = System.currentTimeMillis();
                this.lastCommand = null;
                if (this.invalidPacket) {
                    log(2, "exchangeCommand() Invalid packet returned for " + command.getId());
                    throw new NurApiException(4103);
                }
                if (this.lastResponse == null) {
                    // A timeout of 1 ms suppresses the timeout log line.
                    if (usedTimeout != 1) {
                        log(2, "exchangeCommand() Timeout cmd = " + command.getId() + " in " + (endTime - startTime) + " ms.");
                    }
                    if (retry <= 0) {
                        throw new TimeoutException();
                    }
                    log(2, "Timeout. send packet one more time");
                } else {
                    log(1, "exchangeCommand() " + command.getId() + "; Status " + command.getStatus() + " Succeeded in " + (endTime - startTime) + " ms");
                    switch (this.lastResponse.getStatus()) {
                        case 0:
                            retry = 0;
                            break;
                        // Status 17 retries only when the reply has id 0 and an attempt remains;
                        // otherwise it is thrown as an error.
                        case 17:
                            if ((this.lastResponse.getId() != 0) || retry <= 0) {
                                throw new NurApiException(this.lastResponse.getStatus());
                            }
                            log(2, "device requested resending packet.");
                            break;
                        default:
                            throw new NurApiException(this.lastResponse.getStatus());
                    }
                }
            }
            return this.lastResponse;
        }
    }

    /**
     * Passes the arguments through to a WriteTagCommand built with true as its second argument.
     */
    public void writeTagData(int options, int epcOffset, int epcLen, int controlDword, byte[] epc, int memBank, int memAddr, int memLen, byte[] memData) throws NurApiException, IOException, TimeoutException {
        execute(new WriteTagCommand(options, true, epcOffset, epcLen, controlDword, epc, memBank, memAddr, memLen, memData));
    }

    public AntennaStatus getAntennaStatus(boolean sendIds, int selAntennaId) throws NurApiException, IOException, TimeoutException {
        AntennaStatusCommand cmd = new AntennaStatusCommand(sendIds, selAntennaId, this.ackEnabled);
        cmd = (AntennaStatusCommand) execute(cmd);
        return cmd.getResult();
    }

    /**
     * Uses WriteTagCommand with false as its second argument and zero or null selection fields.
     */
    public void writeBlockData(int mem, int offset, int bsize, byte[] text) throws NurApiException, IOException, TimeoutException {
        execute(new WriteTagCommand(0, false, 0, 0, 0, null, mem, offset, bsize, text));
    }

    /**
     * Returns the cached mapping once loaded. When not yet loaded it requires a connection, then
     * asks the reader. A failed command installs the 32 default entries, and an empty or null
     * result is returned but not marked loaded, so the next call asks again.
     */
    public AntennaInfo[] loadAntennaMapping() throws NurApiException {
        if (!this.antennasLoaded) {
            if (!this.isConnectedState()) {
                throw new NurApiException("Get antenna mapping: not connected.");
            }
            try {
                AntennaMappingCommand cmd = new AntennaMappingCommand();
                cmd = (AntennaMappingCommand) execute(cmd);
                this.antennaMapping = cmd.getResult();
                if (this.antennaMapping != null && this.antennaMapping.length > 0) {
                    this.antennasLoaded = true;
                }
            } catch (Exception ex) {
                initDefaultAntennas();
            }
        }
        return this.antennaMapping;
    }

    public void writeBlockDataWithMask(int options, int epcLen, int epcCtrl, byte[] epcData, int mem, int offset, int bsize, byte[] text) throws NurApiException, IOException, TimeoutException {
        execute(new WriteTagCommand(0, false, options, epcLen, epcCtrl, epcData, mem, offset, bsize, text));
    }

    public ReaderStatusInfo getReaderStatus() throws NurApiException, IOException, TimeoutException {
        ReaderStatusInfoCommand cmd = new ReaderStatusInfoCommand();
        cmd = (ReaderStatusInfoCommand) execute(cmd);
        return cmd.getResult();
    }

    /**
     * Returns the flag and resets it, so two calls in a row return false the second time.
     */
    public boolean takePendingFlag() {
        boolean value = this.pendingFlag;
        this.pendingFlag = false;
        return value;
    }

    /**
     * Asks the reader only when no valid cached status exists; readModuleName and disconnect force
     * the next call to ask again.
     */
    public ReaderStatus readStatusInfo() throws NurApiException, IOException, TimeoutException {
        if (this.statusInfo == null) {
            this.statusValid = false;
        }
        if (!this.statusValid) {
            ReaderStatusCommand cmd = new ReaderStatusCommand();
            cmd = (ReaderStatusCommand) execute(cmd);
            this.statusInfo = cmd.getResult();
        }
        int state = this.statusInfo.state;
        this.statusValid = this.statusInfo != null;
        return this.statusInfo;
    }

    /**
     * Invalidates the cached status before asking for the module name.
     */
    public String readModuleName() throws NurApiException, IOException, TimeoutException {
        this.statusValid = false;
        ReaderTypeCommand cmd = new ReaderTypeCommand();
        cmd = (ReaderTypeCommand) execute(cmd);
        return cmd.getResult();
    }

    /**
     * Flags 0 requests every group and always queries the reader. A nonzero flags value must be a
     * subset of allowedSetupMask, otherwise error 5; the reader is queried only when some
     * requested group is missing from the cache. For example, flags 0x20 with 0x20 allowed but not
     * cached sets setupFlags to 0x20, sends the setup command and merges the groups returned.
     */
    public ReaderSettings loadSettings(int flags) throws NurApiException, IOException, TimeoutException {
        if ((flags != 0) && ((this.allowedSetupMask & flags) != flags)) {
            throw new NurApiException(5);
        }
        if ((flags == 0) || ((this.settings.mask & flags) != flags)) {
            setupFlags = flags;
            SetupCommand cmd = new SetupCommand(flags);
            cmd = (SetupCommand) execute(cmd);
            ReaderSettings s = cmd.getSettings();
            // Merges the groups the reply carries, which can differ from those requested.
            mergeSettings(s, s.mask);
        }
        return this.settings;
    }

    /**
     * Cached until disconnect, readLoop exit, a boot event or updateInternals clears it.
     */
    public ReaderInfo getReaderInfo() throws NurApiException, IOException, TimeoutException {
        if (this.readerInfo == null) {
            ReaderInfoCommand cmd = new ReaderInfoCommand();
            cmd = (ReaderInfoCommand) execute(cmd);
            this.readerInfo = cmd.getResult();
        }
        return this.readerInfo;
    }

    public TagBuffer getInventoryBuffer() {
        return this.inventoryBuffer;
    }

    public TagResult readTagBuffer(int bankSel, int maxCount, int statusFlags) throws NurApiException, IOException, TimeoutException {
        ReadTagBufferCommand cmd = new ReadTagBufferCommand(maxCount, statusFlags, bankSel);
        cmd = (ReadTagBufferCommand) execute(cmd);
        return cmd.getResult();
    }

    public TagResult readInventoryBuffer(int q, int session, int maxCount, boolean includeData, int rssiFormat, int statusFlags, int antennaSelect, byte[] targetEpc) throws NurApiException, IOException, TimeoutException {
        ReadInventoryBufferCommand cmd = new ReadInventoryBufferCommand(q, session, maxCount, includeData, rssiFormat, statusFlags, antennaSelect, targetEpc);
        cmd = (ReadInventoryBufferCommand) execute(cmd);
        return cmd.getResult();
    }

    /**
     * Requires a transport that reports connected, a finished connect handshake and a live object.
     */
    public boolean isConnectedState() {
        return (!this.disposed && this.transportReady && this.transport != null && this.transport.isConnected());
    }

    public void logDebug(String text) {
        log(8, text);
    }

    public boolean isExtendedStreaming() {
        return this.extendedStreaming;
    }

    public void logError(String text) {
        log(2, text);
    }

    public boolean isInventoryStreaming() {
        return this.inventoryStreaming;
    }

    public void setEnableFeature(int mode, int index, int enabled, int txLevel, byte[] data) throws NurApiException, IOException, TimeoutException {
        execute(new EnableFeatureCommand(mode, index, enabled, txLevel, data));
    }

    /**
     * Drops messages whose level bit is not set in logFlags, and all messages once disposed.
     * Otherwise it prefixes the current time in milliseconds, prints the message when debugLogging
     * is on, and queues an onLog call carrying the level and logFlags. With the default logFlags
     * 2, logError passes and logVerbose is dropped.
     */
    public void log(final int level, String text) {
        if ((level & this.logFlags) == 0 || this.disposed) {
            return;
        }
        if ((this.listener != null) || this.debugLogging) {
            final String finalText = System.currentTimeMillis() + " " + text;
            if (this.debugLogging) {
                System.out.println("Log[" + level + "]: " + finalText);
            }
            if (this.listener != null) {
                notifyAsync(new Runnable() {
                    public void run() {
                        ReaderConnection.this.listener.onLog(level, "(" + level + "/" + ReaderConnection.this.logFlags + ") " + finalText);
                    }
                });
            }
        }
    }

    /**
     * The flag is set only after the command succeeds, so restoreAfterBoot restarts only an alarm
     * that actually began.
     */
    public void startAlarm() throws NurApiException, IOException, TimeoutException {
        execute(new AlarmCommand(true));
        this.alarmActive = true;
    }

    /**
     * Also serves as connect's link check, being the first command sent after the threads start.
     */
    public String getSerialNumber() throws NurApiException, IOException, TimeoutException {
        SerialNumberCommand cmd = new SerialNumberCommand(this.ackFlags);
        cmd = (SerialNumberCommand) execute(cmd);
        return cmd.getResult();
    }

    /**
     * Reads with a ReadTagCommand built with false as its second argument and zero or null
     * selection fields.
     */
    public byte[] readBlockData(int mem, int offset, int bsize) throws NurApiException, IOException, TimeoutException {
        ReadTagCommand cmd = new ReadTagCommand(0, false, 0, 0, 0, null, mem, offset, bsize);
        cmd = (ReadTagCommand) execute(cmd);
        return cmd.getResult();
    }

    public void logVerbose(String text) {
        log(1, text);
    }

    public byte[] readTagData(int perms, int mem, int offset, int bsize) throws NurApiException, IOException, TimeoutException {
        ReadTagCommand cmd = new ReadTagCommand(perms, true, 0, 0, 0, null, mem, offset, bsize);
        cmd = (ReadTagCommand) execute(cmd);
        return cmd.getResult();
    }

    public byte[] readTagMemory(int secCode, int options, int bnk, int concatOptions, byte[] cpmId, int memBank, int address, int bytes) throws NurApiException, IOException, TimeoutException {
        ReadTagCommand cmd = new ReadTagCommand(secCode, true, options, bnk, concatOptions, cpmId, memBank, address, bytes);
        cmd = (ReadTagCommand) execute(cmd);
        return cmd.getResult();
    }

    public byte[] readTagMemoryBlock(int mem, int offset, int bytes, byte[] selectMask, int selectBits, int secCode, int secSpec) throws NurApiException, IOException, TimeoutException {
        ReadTagCommand cmd = new ReadTagCommand(0, false, mem, offset, bytes, selectMask, selectBits, secCode, secSpec);
        cmd = (ReadTagCommand) execute(cmd);
        return cmd.getResult();
    }

    /**
     * Reverses the byte order of extra, so 0x11223344 becomes 0x44332211 before writeInt stores it
     * in four bytes. The caller's four leading arguments and text fill writeTagData's selection
     * arguments, and those four bytes are written to bank 0 at address 2 with length 4.
     */
    public void writeEpcData(int options, int mem, int offset, int size, byte[] text, int extra) throws NurApiException, IOException, TimeoutException {
        byte[] extraData = new byte[4];
        PacketCodec.writeInt(extraData, 0, swapEndian(extra));
        writeTagData(options, mem, offset, size, text, 0, 2, 4, extraData);
    }

    /**
     * Same packing as writeEpcData, routed through writeBlockDataWithMask: the caller's values
     * fill its selection arguments, and the four swapped bytes go to bank 0 at offset 2.
     */
    public void writeMemoryBlock(int mem, int offset, int bsize, byte[] text, int extra) throws NurApiException, IOException, TimeoutException {
        byte[] extraData = new byte[4];
        PacketCodec.writeInt(extraData, 0, swapEndian(extra));
        writeBlockDataWithMask(mem, offset, bsize, text, 0, 2, 4, extraData);
    }

    public void setAntennaEnabled(boolean enabled) throws NurApiException, IOException, TimeoutException {
        execute(new AntennaEnableCommand(enabled));
    }

    /**
     * Copies the five fields of u into a FrequencyCommand.
     */
    public void setFrequencySettings(FrequencySettings u) throws NurApiException, IOException, TimeoutException {
        execute(new FrequencyCommand(u.first, u.second, u.third, u.fourth, u.fifth));
    }

    public void setTagAutoRead(boolean enabled) throws NurApiException, IOException, TimeoutException {
        execute(new FrequencyCommand(enabled));
    }

    /**
     * Same packing as writeEpcData, but the four swapped bytes go to bank 0 at address 0.
     */
    public void writeTagMemoryNoAck(int secCode, int options, int bnk, int concatOptions, byte[] cpmId, int extra) throws NurApiException, IOException, TimeoutException {
        byte[] extraData = new byte[4];
        PacketCodec.writeInt(extraData, 0, swapEndian(extra));
        writeTagData(secCode, options, bnk, concatOptions, cpmId, 0, 0, 4, extraData);
    }

    /**
     * Same packing through writeBlockDataWithMask, with the four bytes going to bank 0 at offset
     * 0.
     */
    public void writeBlockDataNoAck(int options, int epcLen, int epcCtrl, byte[] epcData, int extra) throws NurApiException, IOException, TimeoutException {
        byte[] extraData = new byte[4];
        PacketCodec.writeInt(extraData, 0, swapEndian(extra));
        writeBlockDataWithMask(options, epcLen, epcCtrl, epcData, 0, 0, 4, extraData);
    }

    /**
     * With a null listener, enqueueNotification queues nothing and log stops calling onLog.
     */
    public void setListener(ReaderListener layer) {
        this.listener = layer;
    }

    /** handler gets the events that no listener takes. */
    public void addInventoryHandler(InventoryHandler handler) {
        // The list is not checked for duplicates, so adding a handler twice makes it receive each
        // event twice.
        this.inventoryHandlers.add(handler);
    }

    public void startInventory(int offset, int maxQ, int session, int target, byte[] eventMask, int inputLen, int searchFlags) throws NurApiException, IOException, TimeoutException {
        execute(new StartInventoryCommand(true, offset, maxQ, session, target, eventMask, inputLen, searchFlags, false));
    }

    /**
     * flags must be nonzero and a subset of allowedSetupMask, otherwise error 5. After the reader
     * accepts the groups they are added to pendingFlags for reapplying after a boot, and the
     * settings the reader echoes are merged into the cache.
     */
    public ReaderSettings applySettings(ReaderSettings settings, int flags) throws NurApiException, IOException, TimeoutException {
        if ((flags == 0) || ((this.allowedSetupMask & flags) != flags)) {
            throw new NurApiException(5);
        }
        SetupCommand cmd = new SetupCommand(settings, flags);
        cmd = (SetupCommand) execute(cmd);
        this.pendingFlags |= flags;
        ReaderSettings s = cmd.getSettings();
        mergeSettings(s, s.mask);
        return this.settings;
    }

    /**
     * Bit 0x20 (32) selects setting6 in mergeSettings, the only field filled here.
     */
    public void setPowerLevel(int level) throws NurApiException, IOException, TimeoutException {
        ReaderSettings settings = new ReaderSettings();
        settings.setting6 = level;
        applySettings(settings, 32);
    }

    /**
     * Queued without a command, so it is never merged with another entry.
     */
    public void notifyAsync(Runnable runnable) {
        enqueueNotification(runnable, null, false);
    }

    /**
     * Bit 0x80 (128) selects setting8.
     */
    public void setBeepVolume(int volume) throws NurApiException, IOException, TimeoutException {
        ReaderSettings settings = new ReaderSettings();
        settings.setting8 = volume;
        applySettings(settings, 128);
    }

    /**
     * Queues nothing when disposed or with no listener. When compressing, at most one earlier
     * entry with the same event id is removed and the new one is appended at the end. For id 130
     * the removed entry's count is added to the new one, so a queued count of 3 and a new count of
     * 2 leave one entry carrying 5.
     */
    protected void enqueueNotification(Runnable runnable, Command command, boolean compress) {
        if (!this.disposed && this.listener != null) {
            synchronized (this.notificationQueue) {
                if ((command != null) && (compress)) {
                    // Replace a queued notification of the same kind, summing the stream counts
                    Iterator<PendingNotification> iter = this.notificationQueue.iterator();
                    while (iter.hasNext()) {
                        PendingNotification pn = iter.next();
                        if ((pn.command == null) || (pn.command.getId() != command.getId())) {
                            continue;
                        }
                        if (command.getId() == 130) {
                            InfoEvent info = (InfoEvent) command;
                            InfoEvent lastInfo = (InfoEvent) pn.command;
                            info.getResult().count += lastInfo.getResult().count;
                        }
                        iter.remove();
                        break;
                    }
                }
                this.notificationQueue.add(new PendingNotification(command, runnable));
                this.notificationQueue.notifyAll();
            }
        }
    }

    /**
     * Bit 0x40 (64) selects setting7.
     */
    public void setAutoSleep(int stateTimeout) throws NurApiException, IOException, TimeoutException {
        ReaderSettings t = new ReaderSettings();
        t.setting7 = stateTimeout;
        applySettings(t, 64);
    }

    /**
     * Reverses the four bytes: 0x11223344 gives 0x11 from the top byte, 0x44000000 from the
     * bottom, plus 0x330000 and 0x2200, which combine to 0x44332211.
     */
    private int swapEndian(int value) {
        return ((value >> 24) & 0xFF)
                | ((value << 24))
                | ((value & 0xFF00) << 8)
                | ((value & 0xFF0000) >> 8);
    }

    /**
     * Packs the low byte of each argument into a 24-bit value with a as the high byte; for example
     * (1, 9, 65) gives 0x010941, which is 67905.
     */
    public static final int packThreeBytes(int a, int b, int c) {
        return ((((a & 0xFF) << 8 | (b & 0xFF)) << 8) | (c & 0xFF));
    }

    /**
     * Maps detail codes 3, 4, 11 and 15 to 4110, 4111, 4112 and 4113; any other code returns 66.
     */
    int mapErrorCode(int code) {
        switch (code) {
            case 3:
                return 4110;
            case 4:
                return 4111;
            case 11:
                return 4112;
            case 15:
                return 4113;
        }
        return 66;
    }
}
