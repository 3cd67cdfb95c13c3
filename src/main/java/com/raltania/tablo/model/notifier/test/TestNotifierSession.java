/*
 * Test session that lets a test push notifier events by hand. Each send method forwards to the one
 * NotifierStreams instance owned by the session, so subscribers of getStreams see exactly what the
 * test sends. The ForPaths variants first turn typed paths into strings with getPath, keeping the
 * input order, then send the whole list as one emission. Because the streams are publish subjects,
 * only subscribers present at send time receive an event.
 */
package com.raltania.tablo.model.notifier.test;

import com.google.common.collect.Lists;
import com.raltania.tablo.model.api.types.CollectionPath;
import com.raltania.tablo.model.notifier.NotifierSession;
import com.raltania.tablo.model.notifier.NotifierStreams;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.ResourcePath;

import io.reactivex.rxjava3.core.Completable;

import java.util.List;

public class TestNotifierSession implements NotifierSession {

    private final NotifierStreams mStreams = new NotifierStreams();

    @Override
    public Completable close() {
        // Completion is deferred until the returned Completable is subscribed, so calling close
        // without subscribing leaves every stream open.
        return Completable.fromRunnable(() -> {
            mStreams.completeAll();
        });
    }

    @Override
    public NotifierStreams getStreams() {
        return mStreams;
    }

    /**
     * Errors the connected stream with ClosedException. That stream then terminates, and a later
     * completeAll has no further effect on it.
     */
    public void dropConnection() {
        mStreams.sendConnectionFailure();
    }

    public void sendDeletedObjects(List<ObjectPath> deletedObjectPaths) {
        // An empty input list still sends one empty list to subscribers.
        List<String> pathStrings = Lists.newArrayList();
        for (ObjectPath path : deletedObjectPaths) {
            pathStrings.add(path.getPath());
        }
        mStreams.sendDeletedObjects(pathStrings);
    }

    public void sendRefreshedObjectsForPaths(List<ObjectPath> refreshedObjectPaths) {
        List<String> pathStrings = Lists.newArrayList();
        for (ObjectPath path : refreshedObjectPaths) {
            pathStrings.add(path.getPath());
        }
        mStreams.sendRefreshedObjects(pathStrings);
    }

    public void sendRefreshedObjects(List<String> refreshedObjectPaths) {
        mStreams.sendRefreshedObjects(refreshedObjectPaths);
    }

    public void sendRefreshedCollectionsForPaths(List<CollectionPath> refreshedCollectionPaths) {
        List<String> pathStrings = Lists.newArrayList();
        for (CollectionPath path : refreshedCollectionPaths) {
            pathStrings.add(path.getPath());
        }
        sendRefreshedCollections(pathStrings);
    }

    public void sendRefreshedCollections(List<String> refreshedCollectionPaths) {
        mStreams.sendRefreshedCollections(refreshedCollectionPaths);
    }

    public void sendRefreshedResourcesForPaths(List<ResourcePath> refreshedResourcePaths) {
        List<String> pathStrings = Lists.newArrayList();
        for (ResourcePath path : refreshedResourcePaths) {
            pathStrings.add(path.getPath());
        }
        sendRefreshedResources(pathStrings);
    }

    public void sendRefreshedResources(List<String> refreshedResourcePaths) {
        mStreams.sendRefreshedResources(refreshedResourcePaths);
    }

    public void sendRefreshAll() {
        mStreams.sendRefreshAll();
    }
}
