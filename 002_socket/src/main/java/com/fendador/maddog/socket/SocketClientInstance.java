package com.fendador.maddog.socket;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.Socket;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A TCP client: creating it connects to the peer and starts a thread that reads UTF-8 text,
 * splits it on the serializer's reader delimiter and hands each message to the handler. The
 * connection closes on stop, or when the peer closes it or the handler throws.
 */
public class SocketClientInstance<T, R> implements ClientInstance<T> {

    private final String host;
    private final int port;
    private final MessageSerializer<T, R> serializer;
    private final MessageHandler<T, R> handler;
    private volatile Socket socket;
    private volatile Writer writer;

    public SocketClientInstance(final String host, final int port, final MessageSerializer<T, R> serializer,
                                final MessageHandler<T, R> handler) throws IOException {
        this.host = host;
        this.port = port;
        this.serializer = serializer;
        this.handler = handler;
        connect();
    }

    private void connect() throws IOException {
        final Socket connection = new Socket(host, port);
        writer = new OutputStreamWriter(connection.getOutputStream(), UTF_8);
        socket = connection;
        final Thread reader = new Thread(() -> read(connection), "socket-reader-" + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(final Socket connection) {
        final String delimiter = serializer.getReaderDelimiter();
        final StringBuilder buffer = new StringBuilder();
        final char[] chars = new char[4096];
        try (Socket closing = connection; Reader in = new InputStreamReader(connection.getInputStream(), UTF_8)) {
            for (int count; (count = in.read(chars)) != -1; ) {
                buffer.append(chars, 0, count);
                for (int end; (end = buffer.indexOf(delimiter)) != -1; buffer.delete(0, end + delimiter.length())) {
                    handler.onMessageReceived(serializer.readAsObject(buffer.substring(0, end)), this);
                }
            }
        } catch (Exception e) {
            // the connection is closed: by stop or reConnect, by the peer, or for the error
        }
    }

    @Override
    public synchronized void sendMessage(final T message) {
        try {
            writer.write(serializer.writeAsString(message) + serializer.getWriterDelimiter().orElse(""));
            writer.flush();
        } catch (Exception e) {
            throw new IllegalStateException("Could not send " + message, e);
        }
    }

    @Override
    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void reConnect() {
        stop();
        try {
            connect();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isConnected() {
        return !socket.isClosed();
    }
}
