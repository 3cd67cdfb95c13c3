package com.raltania.tablo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltania.stubs.hosts.BongourHost;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.ReachableTabloViewData;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * For the app-level tests: the recorder stand-in on ip:8887 and its discovery answer on
 * ip:udpPort, with the settings that point discovery at them (set before the app starts), and a
 * wait that keeps the main looper turning.
 */
final class RecorderOnLoopback {

    final RecorderHost recorder;
    final BongourHost bongour;

    /**
     * Construct this before the app starts, since discovery reads these process-wide properties.
     * Each test class passes its own address and port, and the discovery answer arrives on udpPort
     * + 1 (18832 gives 18833).
     */
    RecorderOnLoopback(String ip, int udpPort) throws IOException {
        // The recorder is started first because the discovery host is built around it and answers
        // with it.
        recorder = new RecorderHost(ip, 8887).start();
        bongour = new BongourHost(ip, udpPort, recorder).start();
        System.setProperty("tablo.bongour.address", ip);
        System.setProperty("tablo.bongour.request_port", String.valueOf(udpPort));
        System.setProperty("tablo.bongour.response_port", String.valueOf(udpPort + 1));
        // no association server on this machine: a closed loopback port makes that discoverer fail at once
        System.setProperty("tablo.association_server.url", "http://" + ip + ":9/assocserver");
    }

    /**
     * Stops the hosts in the reverse order of starting them.
     */
    void stop() {
        bongour.stop();
        recorder.stop();
    }

    /** Discovers the stand-in through the app's manager view model and selects it. */
    void select(MainApplication app) {
        TabloManagerViewModel manager = app.getTabloManagerVM();
        // Takes the first main state of any kind. It must be recorder management, meaning no
        // recorder is chosen yet.
        MainViewModel.State management = await(app.getMainVM().subscribeState(), s -> true);
        if (!management.isTabloManagement()) throw new AssertionError("no recorder selected yet, got " + management);
        manager.triggerRescan();
        // The cast holds because await returns only a value that passes isTabloList.
        TabloManagerViewModel.State.TabloList list = (TabloManagerViewModel.State.TabloList) await(manager.getState(), TabloManagerViewModel.State::isTabloList);
        ReachableTabloViewData found = list.getTabloList().get(0);
        if (!found.getTabloInfo().getServerID().equals(recorder.getServerId())) throw new AssertionError("found " + found);
        manager.getSelectTabloAction().executeNow(found);
        await(app.getMainVM().subscribeState(), MainViewModel.State::isTabloSelected);
    }

    /** The first value of source that matches, waiting up to 30 s. */
    static <T> T await(Observable<T> source, Predicate<T> until) {
        return await("", source, until);
    }

    /**
     * Values and the stream's error share one queue, so a Throwable in it means the stream failed.
     * The subscription is disposed on every way out, and a timeout reports the last value seen
     * even if it did not match.
     */
    static <T> T await(String what, Observable<T> source, Predicate<T> until) {
        BlockingQueue<Object> values = new LinkedBlockingQueue<>();
        Disposable subscription = source.subscribe(values::add, values::add);
        Object last = null;
        try {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (System.nanoTime() < deadline) {
                // Main-looper work runs only when idled here, so each pass idles it before
                // polling.
                shadowOf(Looper.getMainLooper()).idle();
                // Each pass waits at most 20 ms. The deadline can therefore be overrun by about
                // one pass.
                Object value = values.poll(20, TimeUnit.MILLISECONDS);
                if (value instanceof Throwable) throw new AssertionError(what + " stream failed", (Throwable) value);
                // Nothing arrived in this pass, so the loop idles the looper again.
                if (value == null) continue;
                last = value;
                @SuppressWarnings("unchecked") T t = (T) value;
                if (until.test(t)) return t;
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            subscription.dispose();
        }
        throw new AssertionError(what + " timed out; last value: " + describe(last));
    }

    static String describe(Object value) {
        return value == null ? "none" : value.getClass().getSimpleName() + " " + value;
    }
}
