package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial port library (native code that opens a tty device): it writes to and
 * reads from the device file it is given. The baud rate and flags set nothing on a plain file.
 */
public class SerialPort {
    private final FileOutputStream out;
    private final FileInputStream in;

    public SerialPort(File device, int baudRate, int flags) throws IOException {
        out = new FileOutputStream(device, true);
        in = new FileInputStream(device);
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public InputStream getInputStream() {
        return in;
    }

    public void close() throws IOException {
        out.close();
        in.close();
    }
}
