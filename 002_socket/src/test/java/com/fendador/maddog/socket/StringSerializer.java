/*
 * Keeps messages as they are in both directions and only supplies the delimiters. The reader
 * delimiter splits incoming text, and the writer delimiter, when present, is added after each sent
 * message.
 */
package com.fendador.maddog.socket;

import java.util.Optional;

/**
 * Messages that are plain strings, between the given delimiters.
 */
public class StringSerializer implements MessageSerializer<String, String> {

    private final String readerDelimiter;
    /**
     * If this is empty, SocketClientInstance sends messages with nothing after them.
     */
    private final Optional<String> writerDelimiter;

    public StringSerializer(final String readerDelimiter, final Optional<String> writerDelimiter) {
        this.readerDelimiter = readerDelimiter;
        this.writerDelimiter = writerDelimiter;
    }

    @Override
    public String writeAsString(final String message) {
        return message;
    }

    @Override
    public String readAsObject(final String message) {
        return message;
    }

    @Override
    public String getReaderDelimiter() {
        return readerDelimiter;
    }

    @Override
    public Optional<String> getWriterDelimiter() {
        return writerDelimiter;
    }
}
