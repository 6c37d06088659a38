package com.norrelix.nurapi;

/**
 * Controls the extended inventory stream. The first parameter is the action: 0 stop, 1 start
 * (then the source and the antennas), 2 reset the reader, which then boots again.
 */
public class StreamingCommand extends Command {
    static final int ID = 17;
    static final int STOP = 0;
    static final int START = 1;
    static final int RESET = 2;

    public StreamingCommand() {
        this(false);
    }

    public StreamingCommand(boolean reset) {
        super(ID);
        put8(reset ? RESET : STOP);
    }

    public StreamingCommand(StreamSource source, AntennaSource antenna, boolean start) {
        this(source, new AntennaSource[]{antenna}, start);
    }

    public StreamingCommand(StreamSource source, AntennaSource[] antennas, boolean start) {
        super(ID);
        put8(start ? START : STOP).put8(source.source).put8(antennas.length);
        for (AntennaSource antenna : antennas) {
            put8(antenna.antenna);
        }
    }
}
