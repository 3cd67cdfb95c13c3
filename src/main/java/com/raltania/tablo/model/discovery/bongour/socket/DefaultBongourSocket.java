/*
 * Forwards every BongourSocket call unchanged to one java.net.DatagramSocket created in the
 * constructor, so callers can use this class or another BongourSocket implementation without
 * changing their code.
 */
package com.raltania.tablo.model.discovery.bongour.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Simple wrapper around a {@link DatagramSocket} to allow for more control when instantiating the
 * socket. All public methods of the {@link DatagramSocket} are mapped here through the
 * {@link BongourSocket} interface.
 */
public class DefaultBongourSocket implements BongourSocket {
    private static final String TAG = "DefaultBongourSocket";
    private DatagramSocket mSocket;

    public DefaultBongourSocket() throws SocketException {
        // A null address creates an unbound socket, so bind must be called before it can receive
        // on a chosen address.
        mSocket = new DatagramSocket(null);
    }

    public DefaultBongourSocket(int port) throws SocketException {
        // Binds at once to the given port on the wildcard address; port 0 lets the system choose a
        // free port.
        mSocket = new DatagramSocket(port);
    }

    @Override
    public void setSoTimeout(int timeoutMs) throws SocketException {
        // A timeout of 0 makes receive block until a packet arrives.
        mSocket.setSoTimeout(timeoutMs);
    }

    @Override
    public void send(DatagramPacket packet) throws IOException {
        mSocket.send(packet);
    }

    @Override
    public void receive(DatagramPacket packet) throws IOException {
        mSocket.receive(packet);
    }

    @Override
    public void close() {
        mSocket.close();
    }

    @Override
    public boolean isBound() {
        return mSocket.isBound();
    }

    @Override
    public boolean isConnected() {
        return mSocket.isConnected();
    }

    @Override
    public void bind(SocketAddress socketAddress) throws SocketException {
        mSocket.bind(socketAddress);
    }

    @Override
    public void disconnect() {
        mSocket.disconnect();
    }
}
