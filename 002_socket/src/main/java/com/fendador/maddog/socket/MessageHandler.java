/*
 * Callback contract for incoming R messages, given a client that can send T messages.
 */
package com.fendador.maddog.socket;

public interface MessageHandler<T,R> {

    R onMessageReceived(final R rawMessage, final ClientInstance<T> clientInstance);
}
