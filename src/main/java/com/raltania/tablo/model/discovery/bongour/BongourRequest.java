/*
 * Builds one UDP request datagram, resolving the address once in the constructor. The same packet
 * object is returned on every call, so the Scanner resends it each interval.
 */
package com.raltania.tablo.model.discovery.bongour;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class BongourRequest {

    private final DatagramPacket mPacket;

    BongourRequest(int port, String address, String body) throws UnknownHostException {
        InetAddress addr = InetAddress.getByName(address);
        byte[]      data = body.getBytes();
        mPacket = new DatagramPacket(data, data.length, addr, port);
    }

    public DatagramPacket getDatagramPacket() { return mPacket; }
}
