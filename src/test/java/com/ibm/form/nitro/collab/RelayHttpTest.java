/*
 * Starts the program and checks its multi-author relay over WebSocket. Two clients join and each
 * gets a welcome, and every join is announced to all connected clients. A message from one client
 * reaches the other unchanged, and a close is announced to the client that remains.
 */
package com.ibm.form.nitro.collab;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.platform.RunningProgram;

/**
 * The multi-author relay that the program starts with the feature on.
 */
public class RelayHttpTest
{
    /** A client that queues what it receives. */
    private static final class Client extends WebSocketClient
    {
        /**
         * Filled on the client's receive thread and drained by the test thread, which is why it is
         * a thread-safe blocking queue.
         */
        final BlockingQueue<String> mReceived = new LinkedBlockingQueue<String>();

        Client() throws Exception
        {
            super(new URI("ws://localhost:7654/"));
            // Blocks until the handshake completes or ten seconds pass. The boolean result is not
            // checked, so a failed connection shows up later as a missing message.
            connectBlocking(10, TimeUnit.SECONDS);
        }

        String next() throws InterruptedException
        {
            // Returns null after ten seconds without a message, which makes the following
            // assertEquals fail instead of hanging.
            return mReceived.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void onMessage(String pMessage)
        {
            mReceived.add(pMessage);
        }

        @Override
        public void onOpen(ServerHandshake pHandshake)
        {
        }

        @Override
        public void onClose(int pCode, String pReason, boolean pRemote)
        {
        }

        @Override
        public void onError(Exception pEx)
        {
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // Runs once for the class and before any Client connects, because without the call below
        // there is no relay to connect to.
        RunningProgram.start();
        // An application service call sets the configuration that starts the relay.
        RunningProgram.get("/secure/org/app/published", "designer");
    }

    @Test
    public void relayWelcomesClientsAndPassesMessagesOn() throws Exception
    {
        Client first = new Client();
        assertEquals("{\"action\": \"welcome\"}", first.next());
        assertEquals("{\"action\": \"open\"}", first.next());
        Client second = new Client();
        assertEquals("{\"action\": \"welcome\"}", second.next());
        // The second client's join is announced to both: the first client sees a second 'open',
        // and the second client gets its own 'open' after its welcome.
        assertEquals("{\"action\": \"open\"}", first.next());
        assertEquals("{\"action\": \"open\"}", second.next());
        first.send("{\"action\":\"edit\"}");
        // The relayed text matches exactly, spacing included, so the relay forwards the message
        // without encoding it again.
        assertEquals("{\"action\":\"edit\"}", second.next());
        first.closeBlocking();
        // Closing the first client is announced to the second.
        assertEquals("{\"action\": \"close\"}", second.next());
        second.closeBlocking();
    }
}
