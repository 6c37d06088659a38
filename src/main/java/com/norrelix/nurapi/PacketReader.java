package com.norrelix.nurapi;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes read from a reader and cuts them into frames. The read thread appends; the
 * packet handler asks isEmpty, then advance, then the type, data and header of what it took.
 */
public class PacketReader {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_PACKET = 3;
    public static final int TYPE_INVALID = 4;

    private final ReaderConnection connection;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int type = TYPE_NONE;
    private byte[] data;
    private PacketHeader header;

    public PacketReader(ReaderConnection connection) {
        this.connection = connection;
    }

    public synchronized void append(byte[] buffer, int count) {
        pending.write(buffer, 0, count);
    }

    /** True while no whole frame and no bytes to skip are waiting. */
    public synchronized boolean isEmpty() {
        return span(pending.toByteArray()) == 0;
    }

    /**
     * The bytes that the next frame, or the run of bad bytes before it, takes at the start of
     * buffer; 0 while more bytes are needed. A negative span marks bad bytes.
     */
    private static int span(byte[] buffer) {
        if (buffer.length == 0) {
            return 0;
        }
        if ((buffer[0] & 0xFF) != PacketCodec.START) {
            int next = 1;
            while (next < buffer.length && (buffer[next] & 0xFF) != PacketCodec.START) {
                next++;
            }
            return -next;
        }
        if (buffer.length < PacketCodec.HEADER_SIZE) {
            return 0;
        }
        if (PacketCodec.headerCheck(buffer, 0) != buffer[5] || PacketCodec.readShort(buffer, 1) < 2) {
            return -1;
        }
        int size = PacketCodec.HEADER_SIZE + PacketCodec.readShort(buffer, 1);
        return buffer.length < size ? 0 : size;
    }

    /** Takes the next frame: TYPE_PACKET, TYPE_INVALID for bad bytes or a bad CRC, or TYPE_NONE. */
    public synchronized void advance() {
        byte[] buffer = pending.toByteArray();
        int span = span(buffer);
        type = TYPE_NONE;
        if (span == 0) {
            return;
        }
        pending.reset();
        pending.write(buffer, Math.abs(span), buffer.length - Math.abs(span));
        int length = span - PacketCodec.HEADER_SIZE - 2;
        if (span < 0 || PacketCodec.crc16(buffer, PacketCodec.HEADER_SIZE, length) != PacketCodec.readShort(buffer, span - 2)) {
            type = TYPE_INVALID;
            if (connection != null) {
                connection.logVerbose("Skipped " + Math.abs(span) + " bad bytes");
            }
            return;
        }
        type = TYPE_PACKET;
        data = new byte[length];
        System.arraycopy(buffer, PacketCodec.HEADER_SIZE, data, 0, length);
        header = new PacketHeader();
        header.flags = PacketCodec.readShort(buffer, 3);
        header.length = length;
        header.crc = PacketCodec.crc16(data, 0, length);
    }

    public synchronized int getType() {
        return type;
    }

    /** The body of the frame taken: command id, then status or parameters. */
    public synchronized byte[] getData() {
        return data;
    }

    public synchronized PacketHeader getHeader() {
        return header;
    }
}
