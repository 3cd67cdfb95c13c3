/*
 * Base view model for a screen where the user picks one option for a show. It exposes a stream of
 * Loading, Error or Ready states and an update action that takes the chosen option. Subclasses
 * build the state stream and the update action through the two abstract factories, and each
 * factory gets the API provider and the show's path. The base class uses the API's didOpen stream
 * as its reload signal and ties the action's enabled flag to an observable the subclass supplies.
 * Optional hooks can ask for a confirmation before an update and decide whether the screen closes
 * afterwards. By default there is no confirmation and the screen closes.
 */
package com.raltania.tablo.viewmodel.common.options.show.select;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsVM;
import com.raltania.tablo.viewmodel.localization.Localizable;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public abstract class ShowOptionSelectVM extends StatefulViewModel<ShowOptionSelectVM.State> {
    private final ShowOptionsVM.APIProvider mApi;
    private final ObjectPath mPrimaryShowPath;
    private final UpdateActionHolder mUpdateOptionActionHolder;

    public ShowOptionSelectVM(final Tablo tablo, final ObjectPath primaryShowPath) {
        // Wraps the Tablo in an API provider through createFromTablo and hands it to the main
        // constructor.
        this(ShowOptionsVM.APIProvider.createFromTablo(tablo), primaryShowPath);
    }

    public ShowOptionSelectVM(final ShowOptionsVM.APIProvider api,
                              final ObjectPath primaryShowPath) {
        mApi = api;
        mPrimaryShowPath = primaryShowPath;
        // Runs inside the base constructor, before any subclass field initialisers or constructor
        // body. An override must not rely on subclass fields set in its own constructor, because
        // they are still unset here.
        onInitialise();
        // Created after onInitialise so that the factory can use whatever the hook set up. The
        // holder is final and does not change for the life of the view model.
        mUpdateOptionActionHolder = onCreateUpdateAction(api, primaryShowPath);
    }

    @Override
    protected Observable<Object> onCreateStateReloader() {
        // The API's didOpen events serve as the signal to reload this view model's state.
        return mApi.didOpen();
    }

    @Override
    protected Observable<State> onCreateStateSource() {
        // Passes the stored API and path to the abstract overload, so subclasses get both without
        // keeping their own copies.
        return onCreateStateSource(mApi, mPrimaryShowPath);
    }

    @Override
    protected void onSetupBindings(final CompositeDisposable compositeDisposable) {
        // The binding goes into the supplied composite, so disposing the composite also ends the
        // enabled-state binding.
        compositeDisposable.add(bindUpdateActionEnabled());
    }

    /**
     * Emits whether the screen should close once newValue has been applied successfully. The
     * decision is delegated to the overridable hook.
     */
    public Single<Boolean> requestShouldDismissOnSuccessfulUpdate(final OptionSelectViewData.Option newValue) {
        return onRequestShouldDismissOnSuccessfulUpdate(mApi, mPrimaryShowPath, newValue);
    }

    protected Single<Boolean> onRequestShouldDismissOnSuccessfulUpdate(final ShowOptionsVM.APIProvider api,
                                                                       final ObjectPath primaryShowPath,
                                                                       final OptionSelectViewData.Option newValue) {
        // Default: the screen always closes after a successful update.
        return Single.just(true);
    }

    /**
     * Emits Optional.absent() when newValue can be applied without asking. Otherwise it emits the
     * title, message and button labels for a confirmation prompt.
     */
    public Single<Optional<ActionConfirmationDetails>> getConfirmationDetailsForOption(final OptionSelectViewData.Option newValue) {
        return onCreateActionConfirmationDetails(mApi, mPrimaryShowPath, newValue);
    }

    protected Single<Optional<ActionConfirmationDetails>> onCreateActionConfirmationDetails(final ShowOptionsVM.APIProvider api,
                                                                                            final ObjectPath primaryShowPath,
                                                                                            final OptionSelectViewData.Option newValue) {
        // Default: no confirmation is needed for any option.
        return Single.just(Optional.absent());
    }

    /**
     * Called each time the base class asks for the state source. It should emit Loading, Error or
     * Ready states for the show at primaryShowPath.
     */
    protected abstract Observable<State> onCreateStateSource(final ShowOptionsVM.APIProvider api,
                                                             final ObjectPath primaryShowPath);

    /**
     * Called once from the constructor, after onInitialise. It must return a holder with both the
     * action and its enabled condition.
     */
    protected abstract UpdateActionHolder onCreateUpdateAction(final ShowOptionsVM.APIProvider api,
                                                               final ObjectPath primaryShowPath);

    protected void onInitialise() {
        // Do nothing - used by subclasses for implementation.
    }

    public VMAction1<OptionSelectViewData.Option, Void> getUpdateOptionAction() {
        return mUpdateOptionActionHolder.getUpdateAction();
    }

    private Disposable bindUpdateActionEnabled() {
        // Each value emitted by the holder's enabledWhen stream switches the update action on or
        // off. The returned Disposable ends that link.
        return mUpdateOptionActionHolder.getUpdateAction().bindEnabled(mUpdateOptionActionHolder.getEnabledWhen());
    }

    /**
     * Pairs the update action with the Observable<Boolean> that decides when the action may run,
     * so one factory call supplies both.
     */
    protected static final class UpdateActionHolder {
        private final VMAction1<OptionSelectViewData.Option, Void> mUpdateAction;
        private final Observable<Boolean> mEnabledWhen;

        public UpdateActionHolder(final VMAction1<OptionSelectViewData.Option, Void> updateAction,
                                  final Observable<Boolean> enabledWhen) {
            mUpdateAction = updateAction;
            mEnabledWhen = enabledWhen;
        }

        public VMAction1<OptionSelectViewData.Option, Void> getUpdateAction() {
            return mUpdateAction;
        }

        public Observable<Boolean> getEnabledWhen() {
            return mEnabledWhen;
        }
    }

    /**
     * The private constructor limits subclasses to the nested Loading, Error and Ready classes, so
     * the isX checks cover every state.
     */
    public static abstract class State {
        private State() {
        }

        public boolean isLoading() {
            return this instanceof Loading;
        }

        public boolean isError() {
            return this instanceof Error;
        }

        public boolean isReady() {
            return this instanceof Ready;
        }

        /**
         * An unchecked cast: the caller must choose a T that matches the real subclass, for
         * example Ready after isReady() returns true. Otherwise a ClassCastException occurs where
         * the result is assigned.
         */
        public <T extends State> T cast() {
            //noinspection unchecked
            return (T) this;
        }

        /**
         * Does not override equals, so two separate Loading instances compare as unequal.
         */
        public static final class Loading extends State {
            public Loading() {
            }
        }

        public static final class Error extends State {
            private final UserException mError;

            public Error(final UserException error) {
                mError = error;
            }

            public UserException getError() {
                return mError;
            }

            /**
             * Two Error states are equal when their UserExceptions are equal. The error must be
             * non-null, because equals and hashCode call methods on it.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;

                if (o == null || getClass() != o.getClass()) return false;

                final Error error1 = (Error) o;

                return mError.equals(error1.mError);
            }

            @Override
            public int hashCode() {
                return mError.hashCode();
            }
        }

        public static final class Ready extends State {
            private final OptionSelectViewData mViewData;

            public Ready(final OptionSelectViewData viewData) {
                mViewData = viewData;
            }

            public OptionSelectViewData getViewData() {
                return mViewData;
            }

            /**
             * Two Ready states are equal when their view data is equal, so an identical
             * re-emission compares equal. The view data must be non-null.
             */
            @Override
            public boolean equals(final Object o) {
                if (this == o) return true;

                if (o == null || getClass() != o.getClass()) return false;

                final Ready ready = (Ready) o;

                return mViewData.equals(ready.mViewData);
            }

            @Override
            public int hashCode() {
                return mViewData.hashCode();
            }

            @Override
            public String toString() {
                return "Ready{" +
                       "mViewData=" + mViewData +
                       '}';
            }
        }
    }

    /**
     * Localized text for a confirmation prompt. All four values must be non-null, because equals
     * and hashCode call methods on each of them.
     */
    public static final class ActionConfirmationDetails {
        private final Localizable mTitle;
        private final Localizable mMessage;
        private final Localizable mConfirmLabel;
        private final Localizable mCancelLabel;

        public ActionConfirmationDetails(final Localizable title,
                                         final Localizable message,
                                         final Localizable confirmLabel,
                                         final Localizable cancelLabel) {
            mTitle = title;
            mMessage = message;
            mConfirmLabel = confirmLabel;
            mCancelLabel = cancelLabel;
        }

        public Localizable getTitle() {
            return mTitle;
        }

        public Localizable getMessage() {
            return mMessage;
        }

        public Localizable getConfirmLabel() {
            return mConfirmLabel;
        }

        public Localizable getCancelLabel() {
            return mCancelLabel;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            final ActionConfirmationDetails that = (ActionConfirmationDetails) o;

            if (!mTitle.equals(that.mTitle)) return false;
            if (!mMessage.equals(that.mMessage)) return false;
            if (!mConfirmLabel.equals(that.mConfirmLabel)) return false;
            return mCancelLabel.equals(that.mCancelLabel);
        }

        @Override
        public int hashCode() {
            // Combines the four hashes in declaration order with the multiplier 31. The same
            // fields are compared in equals, so equal objects get equal hashes.
            int result = mTitle.hashCode();
            result = 31 * result + mMessage.hashCode();
            result = 31 * result + mConfirmLabel.hashCode();
            result = 31 * result + mCancelLabel.hashCode();
            return result;
        }
    }
}
