/*
 * Drives the setup-incomplete screen's state as a stream. A Loading state goes out at once; after
 * the Tablo finishes opening, the server info is fetched and its model's type is wrapped in a
 * Ready state. The reloader is the Tablo's didOpen stream. State subclasses compare by class
 * alone, except Ready, which also compares its Tablo type.
 */
package com.raltania.tablo.viewmodel.leanback.setup;

import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;

import io.reactivex.rxjava3.core.Observable;

/**
 * Shows a loading state until the Tablo has opened, then a ready state carrying the Tablo's type.
 */
public final class SetupIncompleteVM extends StatefulViewModel<SetupIncompleteVM.State> {

    private final Tablo mTablo;

    public SetupIncompleteVM(Tablo tablo) {
        mTablo = tablo;
    }

    @Override
    protected Observable<Object> onCreateStateReloader() {
        return mTablo.didOpen();
    }

    @Override
    protected Observable<State> onCreateStateSource() {
        // concat subscribes to the second source only after Loading completes, and ignoreElements
        // plus andThen hold back the server-info request until waitUntilOpened completes. If that
        // never completes, Ready is never emitted, and an error from it skips the fetch.
        return Observable.concat(
            Observable.just(new State.Loading()),
            mTablo.waitUntilOpened().ignoreElements()
                .andThen(mTablo.getAPI().getServerInfo()
                .map(ServerInfo::getModel)
                .map(model -> model.getType())
                .map(State.Ready::new))
        );
    }

    @SuppressWarnings("unchecked")
    public abstract static class State {
        /**
         * Any two instances of the same subclass are equal, so two Loading states always match;
         * Ready overrides this.
         */
        @Override
        public boolean equals(Object o) {
            return (   (o != null)
                    && (getClass().equals(o.getClass()))
                   );
        }

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }

        /**
         * Unchecked cast to whatever type the caller expects; a wrong guess fails with
         * ClassCastException where the result is used.
         */
        public <T extends State> T cast() {
            return (T)this;
        }

        public static final class Loading extends State {
        }

        public static final class Ready extends State {

            private final TabloType mTabloType;

            public Ready(TabloType tabloType) {
                mTabloType = tabloType;
            }

            public TabloType getTabloType() {
                return mTabloType;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (   (o == null)
                    || (  getClass() != o.getClass())) return false;

                Ready ready = (Ready)o;

                return mTabloType == ready.mTabloType;
            }

            @Override
            public int hashCode() {
                return mTabloType.hashCode();
            }
        }
    }
}
