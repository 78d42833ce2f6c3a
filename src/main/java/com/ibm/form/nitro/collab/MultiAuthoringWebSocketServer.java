/*
 * Relays every text or binary message a client sends to all connected clients, and broadcasts
 * small JSON action notices when clients join or leave. A joining connection gets a welcome notice
 * sent only to itself, then every connection is sent an open notice. A close sends a close notice
 * to the connections still open. Every event is also logged to standard output.
 */
package com.ibm.form.nitro.collab;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A very simple MultiAuthoring web socket based server
 */
public class MultiAuthoringWebSocketServer extends WebSocketServer
{
    /**
     * Constructor
     * 
     * @param pPort to listen on
     */
    public MultiAuthoringWebSocketServer(int pPort)
    {
        // Binds to the wildcard address on the given port; the library starts listening only when
        // start() is called.
        super(new InetSocketAddress(pPort));
    }

    /**
     * @see org.java_websocket.server.WebSocketServer#onStart()
     */
    @Override
    public void onStart()
    {
        System.out.println("Server started!");
    }

    /**
     * @see org.java_websocket.server.WebSocketServer#onOpen(org.java_websocket.WebSocket,
     *      org.java_websocket.handshake.ClientHandshake)
     */
    @Override
    public void onOpen(WebSocket pConn, ClientHandshake pHandshake)
    {
        // The welcome goes only to the joining connection, while broadcast sends the open notice
        // to every open connection.
        pConn.send("{\"action\": \"welcome\"}");
        // broadcast action open
        broadcast("{\"action\": \"open\"}");
        // print log message
        System.out.println(pConn.getRemoteSocketAddress().getAddress().getHostAddress() + " entered");
    }

    /**
     * @see org.java_websocket.server.WebSocketServer#onMessage(org.java_websocket.WebSocket, java.lang.String)
     */
    @Override
    public void onMessage(WebSocket pConn, String pMessage)
    {
        // broadcast received message
        broadcast(pMessage);
        // print log message
        System.out.println(pConn + ": " + pMessage);
    }

    /**
     * @see org.java_websocket.server.WebSocketServer#onMessage(org.java_websocket.WebSocket, java.nio.ByteBuffer)
     */
    @Override
    public void onMessage(WebSocket pConn, ByteBuffer pMessage)
    {
        // broadcast received message
        broadcast(pMessage.array());
        // print log message
        System.out.println(pConn + ": " + pMessage);
    }

    /**
     * @see org.java_websocket.server.WebSocketServer#onError(org.java_websocket.WebSocket, java.lang.Exception)
     */
    @Override
    public void onError(WebSocket pConn, Exception pEx)
    {
        // Wraps the error so the printed trace names the connection; String.valueOf keeps this
        // working when the library reports a server-level error with a null connection.
        new RuntimeException(String.valueOf(pConn), pEx).printStackTrace();
    }

    /**
     * @see org.java_websocket.server.WebSocketServer#onClose(org.java_websocket.WebSocket, int, java.lang.String, boolean)
     */
    @Override
    public void onClose(WebSocket pConn, int pCode, String pReason, boolean pRemote)
    {
        // broadcast action close
        broadcast("{\"action\": \"close\"}");
        // print log message
        System.out.println(pConn + " has left");
    }
}
