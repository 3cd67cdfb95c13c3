package com.raltania.tablo.model.discovery.bongour.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A wrapper/abstraction around a {@link java.net.DatagramSocket}. This interface allows for us to
 * drop-apply Bongour into other contexts, such as testing. See the {@link TestBongourSocket}
 * implementation for details.
 */
public interface BongourSocket {
    /**
     * Timeout is in milliseconds; implementations decide how a value of 0 is treated.
     */
    void setSoTimeout(int timeoutMs) throws SocketException;

    void send(DatagramPacket packet) throws IOException;

    void receive(DatagramPacket packet) throws IOException;

    void close();

    boolean isBound();

    boolean isConnected();

    /**
     * Expected to be called on an unbound socket.
     */
    void bind(SocketAddress socketAddress) throws SocketException;

    void disconnect();
}
