/*
 * Converts outgoing T messages to strings and incoming strings to R objects, with read and
 * optional write delimiters.
 */
package com.fendador.maddog.socket;

import java.util.Optional;

public interface MessageSerializer<T,R> {

    String writeAsString(final T message) throws Exception;

    R readAsObject(final String message) throws Exception;

    String getReaderDelimiter();

    Optional<String> getWriterDelimiter();
}
