/*
 * Tests the client against a loopback server socket that is opened before and closed after each
 * test. Each test connects a client, takes the peer end with accept, and then either checks the
 * bytes the client wrote or the messages its reader thread handed to the handler. Delivery happens
 * on that reader thread, so received messages go through a shared queue that the tests poll with a
 * timeout.
 */
package com.fendador.maddog.socket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SocketClientInstanceTest {

    private ServerSocket server;
    /**
     * The client's reader thread fills this queue, so tests wait on it with poll and a timeout
     * instead of assuming a message has already arrived.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final MessageHandler<String, String> collect = (message, client) -> {
        received.add(message);
        return message;
    };

    @BeforeEach
    void listen() throws IOException {
        // Port 0 lets the system pick a free port. The backlog of 50 lets a client's connection be
        // queued before accept is called.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void close() throws IOException {
        server.close();
    }

    private ClientInstance<String> connect(final StringSerializer serializer, final MessageHandler<String, String> handler)
            throws IOException {
        return new SocketClientInstance<>(server.getInetAddress().getHostAddress(), server.getLocalPort(), serializer, handler);
    }

    /**
     * Reads until end of stream, so it returns only once the client has closed its side; callers
     * stop the client first or this blocks.
     */
    private static String readAll(final Socket peer) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] chunk = new byte[256];
        for (int count; (count = peer.getInputStream().read(chunk)) != -1; ) {
            bytes.write(chunk, 0, count);
        }
        return new String(bytes.toByteArray(), UTF_8);
    }

    @Test
    void sendsEachMessageFollowedByTheWriterDelimiterWhenPresent() throws Exception {
        // Both clients connect to the same server in turn. With "\r\n" each message is followed by
        // it, while the empty case gives an empty Optional, so the messages arrive joined as
        // "onetwö".
        for (final String delimiter : Arrays.asList("\r\n", "")) {
            final ClientInstance<String> client = connect(
                    new StringSerializer("\n", delimiter.isEmpty() ? Optional.empty() : Optional.of(delimiter)), collect);
            try (Socket peer = server.accept()) {
                client.sendMessage("one");
                // The non-ASCII character checks that text is sent as UTF-8.
                client.sendMessage("twö");
                client.stop();
                assertEquals("one" + delimiter + "twö" + delimiter, readAll(peer));
            }
        }
    }

    @Test
    void receivesWholeMessagesOnAMultiCharacterDelimiterAcrossReads() throws Exception {
        connect(new StringSerializer("||", Optional.empty()), collect);
        try (Socket peer = server.accept()) {
            final OutputStream out = peer.getOutputStream();
            // Trace: "one||tw" yields "one" and leaves "tw"; "ö|" gives "twö|" with no full
            // delimiter; "|three||" completes it, yielding "twö" and then "three".
            for (final String part : Arrays.asList("one||tw", "ö|", "|three||")) {
                out.write(part.getBytes(UTF_8));
                out.flush();
                // The pause makes it likely that each part arrives in a separate read, so the
                // delimiter really is split across reads.
                Thread.sleep(100);
            }
            for (final String expected : Arrays.asList("one", "twö", "three")) {
                assertEquals(expected, received.poll(5, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    void handlerRepliesThroughTheClient() throws Exception {
        // The reply is sent from the reader thread through the instance passed to the handler.
        connect(new StringSerializer("\n", Optional.of("\n")), (message, client) -> {
            client.sendMessage("re: " + message);
            return message;
        });
        try (Socket peer = server.accept()) {
            peer.getOutputStream().write("ping\n".getBytes(UTF_8));
            assertEquals("re: ping", new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8)).readLine());
        }
    }

    @Test
    void isConnectedUntilStoppedOrClosedByThePeer() throws Exception {
        final ClientInstance<String> stopped = connect(new StringSerializer("\n", Optional.empty()), collect);
        try (Socket peer = server.accept()) {
            assertTrue(stopped.isConnected());
            stopped.stop();
            assertFalse(stopped.isConnected());
            // -1 shows the peer sees end of stream once the client has stopped.
            assertEquals(-1, peer.getInputStream().read());
        }

        final ClientInstance<String> dropped = connect(new StringSerializer("\n", Optional.empty()), collect);
        // The peer closes at once, so the client's reader sees end of stream and closes the socket
        // as it leaves its try block.
        server.accept().close();
        // The socket is closed on the reader thread, so this waits up to 50 × 100 ms, which is 5
        // seconds.
        for (int wait = 0; dropped.isConnected() && wait < 50; wait++) {
            Thread.sleep(100);
        }
        assertFalse(dropped.isConnected());
    }

    @Test
    void reConnectReachesThePeerAgain() throws Exception {
        final ClientInstance<String> client = connect(new StringSerializer("\n", Optional.empty()), collect);
        try (Socket first = server.accept()) {
            client.reConnect();
            // reConnect closes the first connection before it opens the second.
            assertEquals(-1, first.getInputStream().read());
            try (Socket second = server.accept()) {
                assertTrue(client.isConnected());
                client.sendMessage("again");
                client.stop();
                assertEquals("again", readAll(second));
            }
        }
    }
}
