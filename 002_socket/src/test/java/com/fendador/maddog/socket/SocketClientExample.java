package com.fendador.maddog.socket;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the host and port given as the first two arguments, sends the other arguments as
 * lines, prints the lines it receives until each message has had a reply, then stops.
 */
public class SocketClientExample {

    public static void main(final String[] args) throws Exception {
        final CountDownLatch replies = new CountDownLatch(args.length - 2);
        final ClientInstance<String> client = new SocketClientInstance<>(args[0], Integer.parseInt(args[1]),
                new StringSerializer("\n", Optional.of("\n")), (message, instance) -> {
                    System.out.println("received: " + message);
                    replies.countDown();
                    return message;
                });
        Arrays.stream(args, 2, args.length).forEach(client::sendMessage);
        replies.await(5, TimeUnit.SECONDS);
        client.stop();
    }
}
