/*
 * write feeds the host's bytes to a PacketReader and answers each packet at once, queueing replies
 * that read polls for up to 50 ms and returning 0 if none comes. A packet with id 2 is only
 * counted as an ACK. Replies whose status is STATUS_INVALID_COMMAND carry id 0, and failStatus
 * replaces one reply's status and empties its payload. The serial number command's low bit decides
 * whether later events request an ACK. connect starts the 20 ms stream timer; its events share one
 * round counter.
 */
package com.norrelix.nurapi;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an RFID reader (a device): a Transport whose other end is a model of the reader.
 * It takes each frame the host writes, checks it, and answers as a reader would from its own
 * state, in the same frames: serial number, info, settings, antennas, the tags in its field with
 * their memory banks, and the streams, whose rounds it sends as events every 20 ms.
 */
public class SimulatedReaderTransport implements Transport {
    /** Reader statuses and tag error codes that it answers with. */
    public static final int STATUS_INVALID_COMMAND = 1;
    public static final int STATUS_NO_TAG = 32;
    public static final int STATUS_TAG_ERROR = 66;
    public static final int TAG_MEMORY_OVERRUN = 3;
    public static final int TAG_MEMORY_LOCKED = 4;

    /** A tag: bank 0 holds the kill and access passwords, 1 the EPC, 2 the TID, 3 user memory. */
    public static class Tag {
        public final byte[][] banks;

        public Tag(byte[] epc, int accessPassword) {
            banks = new byte[][]{new byte[8], epc.clone(), new byte[8], new byte[16]};
            PacketCodec.writeInt(banks[0], 4, Integer.reverseBytes(accessPassword));
            banks[2][0] = (byte) 0xE2;
        }
    }

    public String serialNumber = "SN0001";
    public String name = "SIM-1";
    public String moduleType = "A";
    public final ReaderSettings settings = new ReaderSettings();
    public final List<Tag> tags = new ArrayList<Tag>();
    public final FrequencySettings frequency = new FrequencySettings();
    public boolean tagAutoRead;
    public final Map<Integer, Integer> features = new HashMap<Integer, Integer>();
    public boolean antennasEnabled = true;
    public int selectedAntenna;
    public volatile boolean inventoryStreaming;
    public volatile boolean extendedStreaming;
    public volatile boolean alarmStreaming;
    /** While set, it answers nothing. */
    public volatile boolean silent;
    /** When not 0, the status of its next answer, which then has no result. */
    public volatile int failStatus;
    /** How many ACK frames the host sent. */
    public volatile int acks;

    private final PacketReader fromHost = new PacketReader(null);
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<byte[]>();
    private final List<Tag> tagBuffer = new ArrayList<Tag>();
    private volatile boolean connected;
    private volatile boolean ackRequested;
    private ScheduledExecutorService timer;
    private int round;

    public SimulatedReaderTransport() {
        settings.mask = 0x3FFFFFFF;
        settings.setting6 = 0;
        settings.setting8 = 1;
    }

    public synchronized void connect() {
        connected = true;
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(this::streamRound, 20, 20, TimeUnit.MILLISECONDS);
    }

    public synchronized void disconnect() {
        connected = false;
        if (timer != null) {
            timer.shutdownNow();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public int read(byte[] buffer) throws InterruptedException {
        byte[] frame = toHost.poll(50, TimeUnit.MILLISECONDS);
        if (frame == null) {
            return 0;
        }
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        return frame.length;
    }

    public int write(byte[] buffer, int len) {
        synchronized (fromHost) {
            fromHost.append(buffer, len);
            while (!fromHost.isEmpty()) {
                fromHost.advance();
                if (fromHost.getType() == PacketReader.TYPE_PACKET) {
                    answer(fromHost.getData());
                }
            }
        }
        return len;
    }

    public boolean disableAck() {
        return false;
    }

    /** Sends an event that the reader raises by itself. */
    public void sendEvent(int id, byte[] payload) {
        int flags = PacketCodec.FLAG_EVENT | (ackRequested ? PacketCodec.FLAG_ACK_REQUEST : 0);
        send(flags, id, 0, payload);
    }

    /** Sends bytes as they are, such as a damaged frame. */
    public void sendRaw(byte[] bytes) {
        toHost.add(bytes);
    }

    private void send(int flags, int id, int status, byte[] payload) {
        byte[] body = new byte[payload.length + 2];
        body[0] = (byte) id;
        body[1] = (byte) status;
        System.arraycopy(payload, 0, body, 2, payload.length);
        toHost.add(PacketCodec.frame(flags, body));
    }

    private static Command result() {
        return new Command(0);
    }

    /** A stream round: its stopped flag, the tags seen, and the round number. */
    private byte[] streamData(boolean stopped) {
        return result().put8(stopped ? 1 : 0).put32(antennasEnabled ? tags.size() : 0).put32(++round).getRequest();
    }

    private synchronized void streamRound() {
        if (inventoryStreaming) {
            sendEvent(InfoEvent.ID, streamData(false));
        }
        if (extendedStreaming) {
            sendEvent(RecordsEvent.ID, streamData(false));
        }
        if (alarmStreaming) {
            sendEvent(NxpAlarmEvent.ID, result().put8(0).put8(tags.isEmpty() ? 0 : 1).put32(++round).getRequest());
        }
    }

    private synchronized void answer(byte[] body) {
        int id = body[0] & 0xFF;
        if (id == 2) {
            acks++;
            return;
        }
        if (silent) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(body, 1, body.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        Command out = result();
        int status = run(id, in, out);
        byte[] payload = out.getRequest();
        if (failStatus != 0) {
            status = failStatus;
            failStatus = 0;
            payload = new byte[0];
        }
        send(0, status == STATUS_INVALID_COMMAND ? 0 : id, status, payload);
        if (id == StreamingCommand.ID && status == 0 && body[1] == StreamingCommand.RESET) {
            sendEvent(ConnectEvent.ID, result().putString("APP").getRequest());
        }
    }

    /** Carries out one command; returns its status, with the result or the tag error code in out. */
    private int run(int id, ByteBuffer in, Command out) {
        switch (id) {
            case SerialNumberCommand.ID:
                ackRequested = (in.get() & 1) != 0;
                out.putString(serialNumber);
                return 0;
            case ReaderInfoCommand.ID:
                out.putString(name);
                return 0;
            case ReaderTypeCommand.ID:
                out.putString(moduleType);
                return 0;
            case AntennaMappingCommand.ID:
                out.put8(4);
                for (int i = 0; i < 4; i++) {
                    out.put8(i).putString("Antenna" + (i + 1));
                }
                return 0;
            case ReaderStatusCommand.ID:
                out.put32(state());
                return 0;
            case ReaderStatusInfoCommand.ID:
                out.put32(state()).put32(35);
                return 0;
            case StopCommand.ID:
                inventoryStreaming = extendedStreaming = alarmStreaming = false;
                return 0;
            case StreamingCommand.ID:
                int action = in.get();
                if (action == StreamingCommand.STOP && extendedStreaming) {
                    sendEvent(RecordsEvent.ID, streamData(true));
                }
                if (action == StreamingCommand.RESET) {
                    inventoryStreaming = alarmStreaming = false;
                }
                extendedStreaming = action == StreamingCommand.START;
                return 0;
            case InventoryStreamCommand.ID:
                boolean stop = in.get() != 0;
                if (stop && inventoryStreaming) {
                    sendEvent(InfoEvent.ID, streamData(true));
                }
                inventoryStreaming = !stop;
                return 0;
            case AlarmCommand.ID:
                alarmStreaming = in.get() != 0;
                return 0;
            case SetupCommand.ID:
                return setup(in, out);
            case AntennaEnableCommand.ID:
                antennasEnabled = in.get() != 0;
                return 0;
            case AntennaStatusCommand.ID:
                boolean sendIds = in.get() != 0;
                int select = in.get() & 0xFF;
                if (select != 0xFF) {
                    selectedAntenna = select;
                }
                out.put8(antennasEnabled ? 1 : 0).put8(selectedAntenna).putBytes(sendIds ? new byte[]{0, 1, 2, 3} : null);
                return 0;
            case FrequencyCommand.ID:
                if (in.get() == 0) {
                    frequency.first = in.getInt();
                    frequency.second = in.getInt();
                    frequency.third = in.getInt();
                    frequency.fourth = in.getInt();
                    frequency.fifth = in.getInt();
                } else {
                    tagAutoRead = in.get() != 0;
                }
                return 0;
            case EnableFeatureCommand.ID:
                in.get();
                int index = in.get();
                features.put(index, (int) in.get());
                return 0;
            default:
                return runTagCommand(id, in, out);
        }
    }

    private int state() {
        return inventoryStreaming || extendedStreaming || alarmStreaming ? 1 : 0;
    }

    private int setup(ByteBuffer in, Command out) {
        if (in.get() == 0) {
            int flags = in.getInt();
            settings.write(out, flags == 0 ? settings.mask : flags);
            return 0;
        }
        ReaderSettings written = ReaderSettings.read(in);
        try {
            for (int i = 1; i <= 30; i++) {
                if ((written.mask & (1 << (i - 1))) != 0) {
                    Field field = ReaderSettings.field(i);
                    field.set(settings, field.get(written));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        settings.write(out, written.mask);
        return 0;
    }

    /** The tags an inventory finds: those in the field whose EPC starts with prefix. */
    private List<Tag> inventory(byte[] prefix) {
        List<Tag> found = new ArrayList<Tag>();
        for (Tag tag : antennasEnabled ? tags : new ArrayList<Tag>()) {
            if (tag.banks[1].length >= prefix.length && Arrays.equals(Arrays.copyOf(tag.banks[1], prefix.length), prefix)) {
                found.add(tag);
            }
        }
        return found;
    }

    private void writeTags(Command out, List<Tag> found, int maxCount, int bank) {
        int count = Math.min(maxCount, found.size());
        out.put32(count);
        for (Tag tag : found.subList(0, count)) {
            out.putBytes(tag.banks[1]).putBytes(bank < 4 ? tag.banks[bank] : null);
        }
    }

    /** The first tag whose bank holds mask's first bits bits from bit address; any tag for no mask. */
    private Tag select(int bank, int address, int bits, byte[] mask) {
        for (Tag tag : tags) {
            boolean match = bits == 0 || bank < 4;
            for (int i = 0; match && i < bits; i++) {
                int bit = address + i;
                byte[] memory = tag.banks[bank];
                match = bit / 8 < memory.length && i / 8 < mask.length
                        && ((memory[bit / 8] >> (7 - bit % 8)) & 1) == ((mask[i / 8] >> (7 - i % 8)) & 1);
            }
            if (match) {
                return tag;
            }
        }
        return null;
    }

    private int runTagCommand(int id, ByteBuffer in, Command out) {
        switch (id) {
            case InventoryResetCommand.ID:
                tagBuffer.clear();
                return 0;
            case InventoryCommand.ID:
                tagBuffer.clear();
                tagBuffer.addAll(inventory(new byte[0]));
                out.put32(tagBuffer.size());
                for (Tag tag : tagBuffer) {
                    out.putBytes(tag.banks[1]);
                }
                return 0;
            case StartInventoryCommand.ID:
                tagBuffer.clear();
                tagBuffer.addAll(inventory(new byte[0]));
                return 0;
            case ReadTagBufferCommand.ID: {
                int maxCount = in.getInt();
                in.get();
                writeTags(out, tagBuffer, maxCount, in.get() & 0xFF);
                return 0;
            }
            case ReadInventoryBufferCommand.ID: {
                in.getShort();
                int maxCount = in.getInt();
                boolean includeData = in.get() != 0;
                in.position(in.position() + 3);
                tagBuffer.clear();
                tagBuffer.addAll(inventory(Command.getBytes(in)));
                writeTags(out, tagBuffer, maxCount, includeData ? 3 : 0xFF);
                return 0;
            }
            case TraceTagCommand.ID: {
                in.position(in.position() + 10);
                if (inventory(Command.getBytes(in)).isEmpty()) {
                    return STATUS_NO_TAG;
                }
                out.put8(-50).put8(80).put8(selectedAntenna);
                return 0;
            }
            case ReadTagCommand.ID:
            case WriteTagCommand.ID:
                return access(id == WriteTagCommand.ID, in, out);
            default:
                return STATUS_INVALID_COMMAND;
        }
    }

    /** Reads or writes a tag's memory; a tag error's code goes in out. */
    private int access(boolean write, ByteBuffer in, Command out) {
        int password = in.getInt();
        boolean secured = in.get() != 0;
        int selBank = in.get() & 0xFF;
        int selAddress = in.getInt();
        int selBits = in.getInt();
        Tag tag = select(selBank, selAddress, selBits, Command.getBytes(in));
        int bank = in.get() & 0xFF;
        int start = in.getInt() * 2;
        int length = in.getInt();
        if (tag == null) {
            return STATUS_NO_TAG;
        }
        if (secured && password != ByteBuffer.wrap(tag.banks[0], 4, 4).getInt()) {
            out.put8(TAG_MEMORY_LOCKED);
            return STATUS_TAG_ERROR;
        }
        byte[] data = write ? Command.getBytes(in) : null;
        if (bank > 3 || start + length > tag.banks[bank].length || (write && data.length < length)) {
            out.put8(TAG_MEMORY_OVERRUN);
            return STATUS_TAG_ERROR;
        }
        if (write) {
            System.arraycopy(data, 0, tag.banks[bank], start, length);
        } else {
            out.putBytes(Arrays.copyOfRange(tag.banks[bank], start, start + length));
        }
        return 0;
    }
}
