package com.norrelix.nurapi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Tags read from the reader's tag buffer: each EPC, with the memory bank data asked for (empty
 * when none was).
 */
public class TagResult {
    public final TagBuffer tags = new TagBuffer();
    public final List<byte[]> data = new ArrayList<byte[]>();

    static TagResult read(ByteBuffer in) {
        TagResult result = new TagResult();
        for (int count = in.getInt(); count > 0; count--) {
            result.tags.add(Command.getBytes(in));
            result.data.add(Command.getBytes(in));
        }
        return result;
    }
}
