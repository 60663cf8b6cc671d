package com.fendador.maddog.socket;

/**
 * T is the outgoing message type accepted by sendMessage.
 */
public interface ClientInstance<T> {
    //  Send a message over the connection
    void sendMessage(final T message);

    //  Close connection and stop messaging
    void stop();

    //  Close connection and attempt to reconnect
    void reConnect();

    boolean isConnected();

}
