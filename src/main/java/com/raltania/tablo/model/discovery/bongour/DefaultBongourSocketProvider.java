/*
 * Creates a new DefaultBongourSocket on each request and remembers only the latest one. Releasing
 * clears that reference whatever socket is passed and does not close it; BongourManager closes the
 * socket before releasing it.
 */
package com.raltania.tablo.model.discovery.bongour;

import com.raltania.tablo.model.discovery.bongour.socket.BongourSocket;
import com.raltania.tablo.model.discovery.bongour.socket.DefaultBongourSocket;

import java.net.SocketException;

public class DefaultBongourSocketProvider implements BongourSocketProvider {
    private BongourSocket activeSocket;

    @Override
    public BongourSocket createBongourSocket(int port) throws SocketException {
        activeSocket = new DefaultBongourSocket(port);
        return activeSocket;
    }

    @Override
    public void releaseBongourSocket(BongourSocket socket) {
        activeSocket = null;
    }
}
