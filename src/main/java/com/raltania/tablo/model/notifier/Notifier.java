/*
 * Opens a notifier session for a URL, emitted once through a Single.
 */
package com.raltania.tablo.model.notifier;

import io.reactivex.rxjava3.core.Single;

import java.net.URL;

public interface Notifier {
    Single<? extends NotifierSession> open(URL url);
}
