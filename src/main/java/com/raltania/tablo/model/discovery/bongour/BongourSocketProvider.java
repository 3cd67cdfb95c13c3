/*
 * Supplies the socket a Scanner uses for a given port and takes it back once the Scanner has
 * closed it.
 */
package com.raltania.tablo.model.discovery.bongour;

import com.raltania.tablo.model.discovery.bongour.socket.BongourSocket;

import java.net.SocketException;

public interface BongourSocketProvider {

    BongourSocket createBongourSocket(int port) throws SocketException;

    void releaseBongourSocket(BongourSocket socket);

}
