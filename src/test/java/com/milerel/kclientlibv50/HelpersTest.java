/*
 * Unit tests for small helpers: CsvTokenizer splitting text while keeping quoted tokens whole,
 * QuotedPrintable decoding to a string, ThreadOwnerLock ownership and its freeing once the owning
 * thread ends, and HttpDeleteWithBody carrying a body on a DELETE to a local HttpServer. Each test
 * builds its own objects, and the lock test orders its threads with join.
 */
package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

public class HelpersTest {

    /**
     * Sets the delimiter, then drains hasMoreTokens/nextToken into a list, so empty fields come
     * back as "" (a;b;;c gives four tokens).
     */
    private static List<String> tokens(String text, String delimiter) {
        CsvTokenizer tokenizer = new CsvTokenizer(text);
        tokenizer.setDelimiter(delimiter);
        List<String> tokens = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }

    @Test
    public void csvTokenizerSplitsAndKeepsAQuotedTokenWhole() {
        assertEquals(List.of("a", "b", "", "c"), tokens("a;b;;c", ";"));
        assertEquals(List.of("x", "'a,b,c'", "d"), tokens("x,'a,b,c',d", ","));
        // A doubled quote inside a quoted token does not end it: the whole 'x,y''z,w' stays one
        // token, quotes kept.
        assertEquals(List.of("'x,y''z,w'", "end"), tokens("'x,y''z,w',end", ","));
        // without setDelimiter, a text with no blank is a single token
        CsvTokenizer single = new CsvTokenizer("abc");
        assertTrue(single.hasMoreTokens());
        assertEquals("abc", single.nextToken());
        assertFalse(single.hasMoreTokens());
    }

    @Test
    public void quotedPrintableDecodesToAString() {
        // "=C3=A1" is the two UTF-8 bytes of á and "=\r\n" is a soft line break that is dropped;
        // with true, "_" becomes a space, and the trailing lone "=" adds nothing.
        byte[] encoded = "Ol=C3=A1_mundo=\r\n!=".getBytes(StandardCharsets.US_ASCII);
        assertEquals("Olá mundo!", QuotedPrintable.decodeToString(encoded, "UTF-8", true));
        assertEquals("a_b=4a", QuotedPrintable.decodeToString("a_b=4a".getBytes(StandardCharsets.US_ASCII), "UTF-8", false));
    }

    @Test
    public void threadOwnerLockIsFreedWhenItsOwnerEnds() throws Exception {
        Thread me = Thread.currentThread();
        ThreadOwnerLock lock = null;
        // The watcher races its owner's start, so the freeing is tried on many locks.
        for (int i = 0; i < 30; i++) {
            final ThreadOwnerLock dying = new ThreadOwnerLock();
            Thread owner = new Thread(() -> dying.acquire(Thread.currentThread(), 0));
            owner.start();
            owner.join();
            // The one-second wait succeeds only once the lock has seen its owner thread end.
            assertTrue(dying.acquire(me, 1000));
            lock = dying;
        }
        // A second acquire by the holder succeeds, and the single release near the end still frees
        // the lock, so holds are not counted.
        assertTrue(lock.acquire(me, 10));

        final boolean[] other = new boolean[2];
        final ThreadOwnerLock held = lock;
        Thread waiter = new Thread(() -> {
            other[0] = held.acquire(Thread.currentThread(), 100);
            other[1] = held.isHeldByOther(Thread.currentThread());
        });
        waiter.start();
        waiter.join();
        assertFalse(other[0]);
        assertTrue(other[1]);
        // A release by a thread that does not own the lock leaves it held by the current thread.
        lock.release(waiter);
        assertTrue(lock.isHeldByOther(waiter));
        lock.release(me);
        assertFalse(lock.isHeldByOther(waiter));
    }

    @Test
    public void deleteWithBodyReachesTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread; this array hands the method and body back for
        // checking after stop.
        final String[] seen = new String[2];
        server.createContext("/items", exchange -> {
            seen[0] = exchange.getRequestMethod();
            seen[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // Port 0 at create lets the system pick a free port, read back from the server's
            // address.
            HttpDeleteWithBody delete = new HttpDeleteWithBody("http://127.0.0.1:" + server.getAddress().getPort() + "/items");
            delete.setEntity(new StringEntity("{\"id\":7}", StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(delete)) {
                assertEquals(204, response.getStatusLine().getStatusCode());
            }
        } finally {
            server.stop(0);
        }
        assertEquals("DELETE", seen[0]);
        assertEquals("{\"id\":7}", seen[1]);
    }
}
