/*
 * Opens a loopback TCP server on a free port, points the connection type, address and port in
 * CDadosCarregados at it, and has one background thread accept connections one after another,
 * adding every byte each sends to one buffer. received() closes the server socket, which makes
 * accept throw and ends the loop, then waits up to 5 s for the collected text.
 */
package com.milerel.kclientlibv50;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** A printer on TCP at 127.0.0.1, set as the printer in CDadosCarregados; it keeps what every connection sends. */
class TcpPrinter {
    private final ServerSocket server;
    private final Future<String> received;

    TcpPrinter() throws IOException {
        // Port 0 lets the system pick a free port, which getLocalPort reads back below.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        CDadosCarregados.connectionType = 4;
        CDadosCarregados.printerAddress = "127.0.0.1";
        CDadosCarregados.printerPort = Integer.toString(server.getLocalPort());
        received = Executors.newSingleThreadExecutor().submit(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ServerSocket s = server) {
                while (true) {
                    try (Socket client = s.accept(); InputStream in = client.getInputStream()) {
                        // Blocks until the client closes its side, so connections are read one at
                        // a time.
                        in.transferTo(bytes);
                    }
                }
            } catch (IOException closed) {
                // This is the loop's only exit. ISO-8859-1 maps each byte to one char, so every
                // byte value survives into the text.
                return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        });
    }

    /** Takes no more connections, and returns what was received. */
    String received() throws Exception {
        server.close();
        return received.get(5, TimeUnit.SECONDS);
    }
}
