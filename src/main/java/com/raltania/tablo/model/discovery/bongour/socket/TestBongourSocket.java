package com.raltania.tablo.model.discovery.bongour.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A test {@link BongourSocket} implementation used to simulate conditions in tests. Most methods
 * override the expected behaviour in order to accommodate testing. Default values for socket states
 * are:
 *
 * - Port: input via constructor, 0 by default.
 * - Bound: false.
 * - Connected: false.
 * - Closed: false.
 * - Socket timeout: 0.
 *
 * Most interesting methods or behaviours are overridden. For example, any {@link DatagramPacket}
 * passed to the {@link #send(DatagramPacket)} method will do nothing, and any passed to the
 * {@link #receive(DatagramPacket)} method will be populated by any packet previously injected into
 * the socket.
 *  
 * You can instruct this socket to wait longer for a packet by setting a higher value via the
 * {@link #setSoTimeout(int)} method. Calling {@link #receive(DatagramPacket)} or
 * {@link #injectPacket(DatagramPacket)} after {@link #close()} throws an {@link IOException}.
 *
 * To inject a packet into the socket, call the {@link #injectPacket(DatagramPacket)} method.
 * This allows you to wire up the relationship between emitter and receiver.
 *  
 * This socket will also modify the {@link DatagramPacket}'s port to be the port as provided by its
 * internal port property. Keep that in mind when running the tests.
 */
public class TestBongourSocket implements BongourSocket {
    private Queue<DatagramPacket> mPacketQueue;
    private ScheduledExecutorService mExecutor;
    private boolean mBound, mConnected, mClosed;
    private int mPort;
    private long mSoTimeoutNs;

    public TestBongourSocket() throws SocketException {
        this(0);
    }

    public TestBongourSocket(int port) throws SocketException {
        mPort = port;
        mPacketQueue = new ConcurrentLinkedQueue<>();
        // Scheduled so injected packets can arrive after a delay, letting tests exercise receive
        // timing.
        mExecutor = Executors.newScheduledThreadPool(10);
    }

    @Override
    public void setSoTimeout(int timeoutMs) throws SocketException {
        // Stored in nanoseconds to compare directly against System.nanoTime differences in
        // receive.
        mSoTimeoutNs = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    }

    @Override
    public void send(DatagramPacket packet) throws IOException {
        // No op.
    }

    @Override
    public void receive(DatagramPacket packet) throws IOException {
        // Checked once on entry only; closing during the wait does not stop the loop.
        if (mClosed) throw new IOException("Socket is closed.");

        final long startTime = System.nanoTime();

        // Do-while means the queue is polled at least once, so a timeout of 0 still picks up an
        // already queued packet before timing out.
        do {
            try {
                // Busy-polls the queue; an empty queue throws and the loop retries until the
                // timeout elapses.
                DatagramPacket injectedPacket = mPacketQueue.remove();
                // Overwrites the injected packet's port with this socket's port, so received
                // packets always report mPort.
                injectedPacket.setPort(mPort);
                if (injectedPacket != null) {
                    // The receiving packet takes the injected packet's data array itself, not a
                    // copy of its bytes.
                    copyPacket(packet, injectedPacket);
                    return;
                }
            } catch (NoSuchElementException e) {
                // Thrown by queue removal. We just want to keep running in this case.
            }
        } while ((System.nanoTime() - startTime) < mSoTimeoutNs);

        throw new SocketTimeoutException("Failed to receive packet in time.");
    }

    @Override
    public void close() {
        // Leaves queued packets in place; a later bind reopens the socket and they can still be
        // received.
        mClosed = true;
        mBound = false;
    }

    @Override
    public boolean isBound() {
        return mBound;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public void bind(SocketAddress socketAddress) throws SocketException {
        // The address is ignored; only the state flags change.
        mBound = true;
        mClosed = false;
    }

    @Override
    public void disconnect() {
        mConnected = false;
    }

    // Allows injection of a packet into the socket's receive queue.
    public void injectPacket(final DatagramPacket packet, long executionDelayMs) throws IOException {
        // Only the closed state at scheduling time is checked; the packet is still queued if the
        // socket closes before the delay ends.
        if (mClosed) throw new IOException("Socket is closed.");
        mExecutor.schedule(new Runnable() {
            @Override public void run() {
                mPacketQueue.add(packet);
            }
        }, executionDelayMs, TimeUnit.MILLISECONDS);
    }

    // Convenience method for a packet injection with no delay.
    public void injectPacket(final DatagramPacket packet) throws IOException {
        injectPacket(packet, 0);
    }

    // Ensures the passed in packet gets updated with the injected packet data.
    private void copyPacket(DatagramPacket packet, DatagramPacket injectedPacket) {
        packet.setAddress(injectedPacket.getAddress());
        packet.setData(injectedPacket.getData());
        packet.setLength(injectedPacket.getLength());
        packet.setPort(injectedPacket.getPort());
        // Set last so address and port end up matching the injected packet's socket address.
        packet.setSocketAddress(injectedPacket.getSocketAddress());
    }
}
