package com.norrelix.nurapi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A command to the reader with its response, or an event that the reader sends unasked. Numbers
 * are little-endian; a byte array or a string goes as its length in one byte, then its bytes.
 */
public class Command {
    private final int id;
    private int flags;
    private int status;
    /** Milliseconds to wait for the response; 0 for the connection's default. */
    protected int timeout;
    protected ReaderConnection connection;
    /** The stop command's mode: 1 stops every stream of the reader. */
    public int mode;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();

    public Command(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getTimeout() {
        return timeout;
    }

    public void bind(ReaderConnection connection) {
        this.connection = connection;
    }

    /** The header flags and the status of the response or event. */
    public void setHeader(int flags, int status) {
        this.flags = flags;
        this.status = status;
    }

    public int getFlags() {
        return flags;
    }

    public int getStatus() {
        return status;
    }

    /** Decodes the result from the bytes after the command id and status. */
    public void setPayload(byte[] data, int offset, int length) {
        decode(ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN));
    }

    protected void decode(ByteBuffer in) {
    }

    /** The parameters that follow the command id. */
    byte[] getRequest() {
        return request.toByteArray();
    }

    Command put8(int value) {
        request.write(value);
        return this;
    }

    Command put32(int value) {
        byte[] bytes = new byte[4];
        PacketCodec.writeInt(bytes, 0, value);
        request.write(bytes, 0, 4);
        return this;
    }

    Command putBytes(byte[] bytes) {
        int length = bytes == null ? 0 : bytes.length;
        put8(length);
        request.write(length == 0 ? new byte[0] : bytes, 0, length);
        return this;
    }

    Command putString(String text) {
        return putBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] getBytes(ByteBuffer in) {
        byte[] bytes = new byte[in.get() & 0xFF];
        in.get(bytes);
        return bytes;
    }

    static String getString(ByteBuffer in) {
        return new String(getBytes(in), StandardCharsets.UTF_8);
    }

    /** A new object for a frame that no command waits for; null for an id the API doesn't know. */
    public static Command create(ReaderConnection connection, int id) {
        switch (id) {
            case 0:
                return new Command(0);
            case ConnectEvent.ID:
                return new ConnectEvent();
            case ErrorEvent.ID:
                return new ErrorEvent();
            case InfoEvent.ID:
                return new InfoEvent();
            case StatsEvent.ID:
                return new StatsEvent();
            case AlarmEvent.ID:
                return new AlarmEvent();
            case TagEvent.ID:
                return new TagEvent();
            case ModeEvent.ID:
                return new ModeEvent();
            case RecordsEvent.ID:
                return new RecordsEvent();
            case NxpAlarmEvent.ID:
                return new NxpAlarmEvent();
            case MaskEvent.ID:
                return new MaskEvent();
            case BgScanNotifyEvent.ID:
                return new BgScanNotifyEvent();
            case GpioEvent.ID:
                return new GpioEvent();
            case DbQuery.ID:
                return new DbQuery();
            default:
                return id > ConnectEvent.ID && id < DbQuery.ID ? new EventPacketCommand(id) : null;
        }
    }
}
