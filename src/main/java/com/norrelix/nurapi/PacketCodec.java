package com.norrelix.nurapi;

/**
 * The reader's frame: 0xA5, the length (body plus the 2 CRC bytes) and the flags as 16-bit
 * little-endian values, a header check byte (0xFF xor the xor of the five bytes before it), the
 * body, then the body's CRC-16/CCITT-FALSE, little-endian. A host's body is the command id and its
 * parameters; a reader's body is the command id, a status and the result.
 */
public class PacketCodec {
    public static final int START = 0xA5;
    public static final int HEADER_SIZE = 6;
    /** Header flag of an event that the reader sends unasked. */
    public static final int FLAG_EVENT = 1;
    /** Header flag of a frame that the reader wants acknowledged. */
    public static final int FLAG_ACK_REQUEST = 4;

    /** Sends the command's frame; -1 when the transport refuses it. */
    public static int write(Transport transport, Command command) throws Exception {
        byte[] request = command.getRequest();
        byte[] body = new byte[request.length + 1];
        body[0] = (byte) command.getId();
        System.arraycopy(request, 0, body, 1, request.length);
        byte[] frame = frame(0, body);
        return transport.write(frame, frame.length) < 0 ? -1 : frame.length;
    }

    public static byte[] frame(int flags, byte[] body) {
        byte[] frame = new byte[HEADER_SIZE + body.length + 2];
        frame[0] = (byte) START;
        writeShort(frame, 1, body.length + 2);
        writeShort(frame, 3, flags);
        frame[5] = headerCheck(frame, 0);
        System.arraycopy(body, 0, frame, HEADER_SIZE, body.length);
        writeShort(frame, HEADER_SIZE + body.length, crc16(body, 0, body.length));
        return frame;
    }

    static byte headerCheck(byte[] buffer, int offset) {
        int check = 0;
        for (int i = 0; i < 5; i++) {
            check ^= buffer[offset + i];
        }
        return (byte) (0xFF ^ (check & 0xFF));
    }

    /** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection. */
    public static int crc16(byte[] buffer, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (buffer[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public static int readUnsignedByte(byte[] buffer, int offset) {
        return buffer[offset] & 0xFF;
    }

    static int readShort(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8;
    }

    static void writeShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    /** Little-endian. */
    public static void writeInt(byte[] buffer, int offset, int value) {
        writeShort(buffer, offset, value);
        writeShort(buffer, offset + 2, value >> 16);
    }
}
