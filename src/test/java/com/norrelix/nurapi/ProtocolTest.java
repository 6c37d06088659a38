/*
 * Checks packet framing at the byte level. The stored ACK frame must equal what PacketCodec.frame
 * builds. PacketReader must cut frames out of bytes that arrive in pieces, among junk and
 * corrupted copies. Headers of equal-length frames must still be told apart by their content.
 * parsePacket must split a body into its two leading 16-bit values and the rest.
 */
package com.norrelix.nurapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ProtocolTest {

    @Test
    public void theAckFrameIsTheCodecsFrameOfTheAckBody() {
        // Flags 0 and the one-byte body {2}: if the codec's framing changes, the stored ACK frame
        // no longer matches.
        assertArrayEquals(ReaderConnection.ackFrame, PacketCodec.frame(0, new byte[]{2}));
    }

    @Test
    public void theReaderCutsFramesOutOfPiecesAndSkipsGarbage() {
        PacketReader reader = new PacketReader(null);
        byte[] frame = PacketCodec.frame(PacketCodec.FLAG_EVENT, new byte[]{(byte) 130, 0, 1, 2});
        byte[] bad = frame.clone();
        // Flips one bit in a copy, so the copy fails the reader's check while the original stays
        // valid.
        bad[7] ^= 0x10;
        reader.append(new byte[]{0x11, 0x22}, 2);
        reader.append(frame, 5);
        assertFalse(reader.isEmpty());
        // The buffer holds junk plus five bytes of the frame. This advance reports TYPE_INVALID
        // and isEmpty turns true, yet the next packet read carries the full body.
        reader.advance();
        assertEquals(PacketReader.TYPE_INVALID, reader.getType());
        assertTrue(reader.isEmpty());
        reader.append(Arrays.copyOfRange(frame, 5, frame.length), frame.length - 5);
        reader.append(bad, bad.length);
        reader.append(frame, frame.length);
        // Expected order from here: PACKET for the frame joined from its two pieces, then INVALID
        // for the flipped copy, then PACKET for the intact frame, and nothing is left after that.
        reader.advance();
        assertEquals(PacketReader.TYPE_PACKET, reader.getType());
        assertArrayEquals(new byte[]{(byte) 130, 0, 1, 2}, reader.getData());
        // The header length is the body length, four bytes here.
        assertEquals(4, reader.getHeader().length);
        assertEquals(PacketCodec.FLAG_EVENT, reader.getHeader().flags);
        reader.advance();
        assertEquals(PacketReader.TYPE_INVALID, reader.getType());
        reader.advance();
        assertEquals(PacketReader.TYPE_PACKET, reader.getType());
        assertTrue(reader.isEmpty());
    }

    @Test
    public void framesOfOneSizeWithOtherBodiesAreNoDuplicates() {
        PacketReader reader = new PacketReader(null);
        // All three bodies have the same length. The first two are equal, and the third differs
        // only in its last byte.
        for (byte[] body : new byte[][]{{(byte) 130, 0, 1}, {(byte) 130, 0, 1}, {(byte) 130, 0, 2}}) {
            byte[] frame = PacketCodec.frame(PacketCodec.FLAG_ACK_REQUEST, body);
            reader.append(frame, frame.length);
        }
        PacketHeader last = new PacketHeader();
        reader.advance();
        last.record(reader.getHeader());
        reader.advance();
        // Equal to the recorded first header in length and body, so it is a duplicate. The third
        // frame has the same length yet is not one, so isDuplicate looks past the size.
        assertTrue(reader.getHeader().isDuplicate(last));
        reader.advance();
        assertFalse(reader.getHeader().isDuplicate(last));
    }

    @Test
    public void parsePacketTakesThePayloadAfterTheExtraValue() {
        // Trace: bytes 0x80 0x01 give header 0x8001 read big-endian, 0x00 0x10 give extra 0x0010,
        // and the six bytes left form the payload.
        ReaderConnection.PacketData data = ReaderConnection.parsePacket(0x200,
                new byte[]{(byte) 0x80, 0x01, 0x00, 0x10, 1, 2, 3, 4, 5, 6});
        assertEquals(0x8001, data.header);
        assertEquals(0x0010, data.extra);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, data.payload);
    }
}
