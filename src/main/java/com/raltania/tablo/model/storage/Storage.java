package com.raltania.tablo.model.storage;

import com.raltania.tablo.model.discovery.ResolvedTabloInfo;

import io.reactivex.rxjava3.core.Single;

/**
 * Persistent Tablo storage.
 * <p>
 *     Supports opening a session for a particular Tablo and obtaining a {@see StorageSession}
 *     which may be used to read/write records.
 * </p>
 */
public interface Storage {

    /**
     * Opens a new session for the given Tablo.
     *
     * @param tabloInfo Tablo resolved from discovery
     * @return Asynchronously return an opened session for the given Tablo
     */
    Single<? extends StorageSession> open(ResolvedTabloInfo tabloInfo);

}
