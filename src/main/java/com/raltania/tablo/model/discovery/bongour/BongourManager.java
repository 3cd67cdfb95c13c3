/*
 * Runs a UDP discovery scan and exposes the answers as an RxJava stream. broadcast() starts a
 * Scanner on the io scheduler; for three seconds it repeatedly sends request packets and emits
 * every datagram it receives. scan() parses those datagrams into BongourResponse objects, drops
 * the ones it cannot parse and keeps the first response per server ID. findAllDevices and
 * findDevice filter that stream. The socket provider is read when broadcast() is subscribed, so
 * replacing it affects scans subscribed afterwards.
 */
package com.raltania.tablo.model.discovery.bongour;

import com.google.common.collect.Lists;
import com.raltania.common.CancellableRunnable;
import com.raltania.common.utils.MathUtil;
import com.raltania.rx.ObservableQueue;
import com.raltania.rx.transformers.addToQueue;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.discovery.bongour.socket.BongourSocket;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.variants.ServerBehaviour;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public enum BongourManager {
    INSTANCE;

    private static final String BROADCAST_REQUEST_DATA_HDMI = "HdMi";
    private static final String BROADCAST_REQUEST_DATA = "BnGr";

    /**
     * The address and both ports can be overridden through JVM system properties, which are read
     * once at class initialization.
     */
    public static String BROADCAST_REQUEST_ADDR = System.getProperty("tablo.bongour.address", "224.0.0.1");

    public static int BROADCAST_REQUEST_PORT  = Integer.getInteger("tablo.bongour.request_port", 8881);
    public static int BROADCAST_RESPONSE_PORT = Integer.getInteger("tablo.bongour.response_port", 8882);

    /**
     * This is how long one Scanner runs. The deadline is checked on every loop pass, so a scan
     * ends shortly after three seconds.
     */
    static final long SCAN_DURATION_NS;

    static { SCAN_DURATION_NS = TimeUnit.MILLISECONDS.toNanos(3000); }

    /**
     * This is the minimum gap between request sends. lastBroadcastTime starts at scan start, so
     * the first request goes out after about 200 ms, and a three-second scan sends at most
     * fourteen rounds.
     */
    static final long BROADCAST_REQUEST_INTERVAL_NS;

    static { BROADCAST_REQUEST_INTERVAL_NS = TimeUnit.MILLISECONDS.toNanos(200); }

    private Executor            mScanExecutor;
    private BongourSocketProvider
                                mSocketProvider;
    private ObservableQueue     mScanQueue;

    /**
     * Replaces the provider on the singleton, so every later scan uses it, not only calls made
     * through this reference.
     */
    public static BongourManager getInstance(BongourSocketProvider socketProvider) {
        BongourManager.setSocketProvider(socketProvider);
        return INSTANCE;
    }

    public static BongourManager getInstance() { return INSTANCE; }

    public static void setSocketProvider(BongourSocketProvider provider) {
        INSTANCE.setSocketProviderInternal(provider);
    }

    public Observable<BongourResponse> findAllDevices() { return scan(); }

    /**
     * ANY skips filtering. Otherwise each response's raw type string is matched through
     * BongourDeviceType.equals(String). Parsing already rejects any, so no response carries it.
     */
    public Observable<BongourResponse> findAllDevices(BongourDeviceType type) {
        return (type == BongourDeviceType.ANY) ? findAllDevices()
                                               : findAllDevices().filter(response -> {
                                                                     return type.equals(response.getType());
                                                                 });
    }

    /**
     * Matches the server ID exactly and case-sensitively. take(1) disposes the upstream on the
     * first match; the Scanner loop sees this through isDisposed, stops early and closes its
     * socket.
     */
    public Observable<BongourResponse> findDevice(String sid) {
        return findAllDevices().filter(response -> {
                                   return (response.getServerID().equals(sid));
                               })
                               .take(1);
    }

    private BongourManager() {
        mScanExecutor = Executors.newSingleThreadExecutor();
        mSocketProvider = new DefaultBongourSocketProvider();
        mScanQueue = new ObservableQueue(1);
    }

    private synchronized void setSocketProviderInternal(BongourSocketProvider socketProvider) {
        mSocketProvider = socketProvider;
    }

    /**
     * A server answering several requests in one scan is emitted once, keyed by server ID. The
     * result is then composed with the shared scan queue.
     */
    private Observable<BongourResponse> scan() {
        return broadcast()
            .flatMap(packet -> {

                         return parseResponsePacket(packet)
                              .onErrorComplete();  // Silently drop packets that we can't parse
                     })
            .distinct(response -> {

                return response.getServerID();

            })
            .compose(new addToQueue<>(mScanQueue));
    }

    /**
     * defer runs the parse at subscription time. An IllegalArgumentException from
     * fromDatagramPacket therefore becomes an onError, which is logged here and then turned into
     * completion by scan().
     */
    private Observable<BongourResponse> parseResponsePacket(DatagramPacket packet) {

        return Observable
            .defer(() -> Observable.just(BongourResponse.fromDatagramPacket(packet)))
            .doOnError(e -> { Timber.e(e, "parseResponsePacket: Failed to parse BongourResponse: "
                                              + packet.getAddress() + ", " + e); });
    }

    /**
     * Each subscription starts its own Scanner. The Scanner runs its whole loop synchronously
     * inside create on an io thread, holding that thread for up to the scan duration.
     */
    public Observable<DatagramPacket> broadcast() {

        return Observable.<DatagramPacket>create(emitter -> {

                             Scanner scanner = new Scanner(mSocketProvider, emitter);
                             scanner.run();

                         })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Returns true only when the variant's server behaviour is a remote server whose supported
     * products include TABLO_HDMI. It is rechecked before every send round.
     */
    private static boolean variantSupportsTabloHDMI() {

        ServerBehaviour behaviour = VariantConfig.getServerBehaviour();

        if (!behaviour.isRemoteServer()) {
            return false;
        }

        ServerBehaviour.RemoteServer remoteServer = (ServerBehaviour.RemoteServer) behaviour;

        return (remoteServer.getSupportedProducts().contains(ServerInfo.Product.TABLO_HDMI));
    }

    private static final class Scanner extends CancellableRunnable {

        private final BongourSocketProvider                      mSocketProvider;
        private final ObservableEmitter<DatagramPacket>                                      mEmitter;
        private final List<DatagramPacket> mPackets;
        private       boolean                                    mComplete;
        private       Throwable                                  mError;

        public Throwable getError() {
            return mError;
        }

        public boolean isComplete() {
            return mComplete;
        }

        /**
         * Removes and returns up to the requested number of buffered packets. The count is bounded
         * through valueWithBounds with 0 and the current size. Packets are taken from the end of
         * the list, so the newest come first.
         */
        public List<DatagramPacket> requestPackets(long requestedAmount) {

            List<DatagramPacket> packets = Lists.newArrayList();

            synchronized (mPackets) {

                long availableAmount = MathUtil.valueWithBounds(0,
                                                                mPackets.size(),
                                                                requestedAmount);

                for (int p = 0; p < availableAmount; p++) {
                    packets.add(mPackets.remove(mPackets.size() - 1));
                }
            }

            return packets;
        }

        public Scanner(
                BongourSocketProvider socketProvider,
                ObservableEmitter<DatagramPacket> emitter) {
            mSocketProvider = socketProvider;
            mEmitter = emitter;
            mPackets = Lists.newArrayList();
        }

        @Override
        protected void onRun() {

            try {

                BongourSocket socket = null;

                try {

                    socket = mSocketProvider.createBongourSocket(BROADCAST_RESPONSE_PORT);
                    // A 16 ms receive timeout keeps receive from blocking, so the loop can check
                    // cancellation, the deadline and the send interval even when nothing answers.
                    socket.setSoTimeout(16);

                    BongourRequest request = new BongourRequest(BROADCAST_REQUEST_PORT,
                                                                BROADCAST_REQUEST_ADDR,
                                                                BROADCAST_REQUEST_DATA);
                    BongourRequest requestHDMI = new BongourRequest(BROADCAST_REQUEST_PORT,
                                                                    BROADCAST_REQUEST_ADDR,
                                                                    BROADCAST_REQUEST_DATA_HDMI);

                    long startTime = System.nanoTime();
                    long lastBroadcastTime = System.nanoTime();

                    while (!isCancelled() && !mEmitter.isDisposed()) {

                        if (System.nanoTime() - startTime >= SCAN_DURATION_NS) {
                            break;
                        }

                        // A fresh buffer is needed on each pass because received packets are both
                        // kept and emitted; reusing one buffer would overwrite earlier packets.
                        byte[]           buffer = new byte[1024];
                        DatagramPacket
                            packet = new DatagramPacket(buffer, buffer.length);

                        try {

                            socket.receive(packet);

                            synchronized (mPackets) {
                                mPackets.add(packet);
                                mEmitter.onNext(packet);
                            }

                        } catch (SocketTimeoutException ignored) {
                            // Expected
                        }

                        if (System.nanoTime() - lastBroadcastTime >= BROADCAST_REQUEST_INTERVAL_NS) {

                            socket.send(request.getDatagramPacket());

                            // The second request is sent only for variants that support Tablo
                            // HDMI.
                            if (BongourManager.variantSupportsTabloHDMI()) {
                                socket.send(requestHDMI.getDatagramPacket());
                            }

                            lastBroadcastTime = System.nanoTime();
                        }

                    }

                } catch (Exception e) {
                    // Socket creation, address resolution in the request constructors, and send or
                    // receive errors all end the scan here with onError.
                    mError = e;
                    mEmitter.onError(e);
                } finally {

                    // Runs on every exit path: the socket is disconnected and closed before it is
                    // handed back to the provider.
                    if (socket != null) {
                        socket.disconnect();
                        socket.close();
                        mSocketProvider.releaseBongourSocket(socket);
                    }
                }

            } catch (Exception e) {
                mError = e;
                mEmitter.onError(e);
            }

            mComplete = (mError == null);

            mEmitter.onComplete();
        }
    }

}
