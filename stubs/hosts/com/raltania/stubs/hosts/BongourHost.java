/*
 * Stand-in for the recorder's LAN discovery answer (Bongour, shared/JOBS.md 3.5), for tests and
 * the start command: a UDP responder on a loopback address that answers BongourManager's "BnGr"
 * request (and "HdMi" when the recorder stand-in is an HDMI product) with the 140-byte reply
 * BongourResponse parses, naming the recorder stand-in's IP address and server ID. Point the app
 * at it with BongourManager.BROADCAST_REQUEST_ADDR / BROADCAST_REQUEST_PORT (or the system
 * properties tablo.bongour.address / tablo.bongour.request_port).
 */
package com.raltania.stubs.hosts;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BongourHost {

    private final DatagramSocket mSocket;
    private final List<RecorderHost> mRecorders = new CopyOnWriteArrayList<>();
    private final Thread mThread;

    /** Binds host:port (port 0 = any free port); answers for the given recorder stand-in. */
    public BongourHost(String host, int port, RecorderHost recorder) throws IOException {
        mSocket = new DatagramSocket(new InetSocketAddress(host, port));
        mRecorders.add(recorder);
        mThread = new Thread(this::serve, "bongour-host");
        mThread.setDaemon(true);
    }

    public BongourHost start() {
        mThread.start();
        return this;
    }

    public void stop() { mSocket.close(); }

    /** Answers for one more recorder stand-in too, as when two recorders share the network. */
    public BongourHost alsoFor(RecorderHost recorder) {
        mRecorders.add(recorder);
        return this;
    }

    public String getHost() { return mSocket.getLocalAddress().getHostAddress(); }

    public int getPort() { return mSocket.getLocalPort(); }

    private void serve() {
        byte[] buffer = new byte[64];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(request);
                String body = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII);
                for (RecorderHost recorder : mRecorders) {
                    JsonObject info = recorder.get("/server/info").getAsJsonObject();
                    boolean hdmi = info.get("product").getAsString().equals("tablo_hdmi");
                    if (!body.equals(hdmi ? "HdMi" : "BnGr")) continue;
                    byte[] reply = reply(info.get("name").getAsString(), recorder.getHost(), info.get("server_id").getAsString(),
                            info.getAsJsonObject("model").get("type").getAsString());
                    mSocket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or one bad packet: keep serving while the socket is open
            }
        }
    }

    /** key(4) · host name(64) · IP(32) · server ID(20) · type(10) · subtype(10), NUL-padded. */
    private static byte[] reply(String name, String ip, String serverId, String subtype) {
        byte[] packet = new byte[140];
        int offset = 0;
        String[] fields = {"bNgR", name, ip, serverId, "tablo", subtype};
        int[] lengths = {4, 64, 32, 20, 10, 10};
        for (int i = 0; i < fields.length; i++) {
            byte[] bytes = fields[i].getBytes(StandardCharsets.UTF_8);
            System.arraycopy(bytes, 0, packet, offset, Math.min(bytes.length, lengths[i] - (i == 0 ? 0 : 1)));
            offset += lengths[i];
        }
        return packet;
    }
}
