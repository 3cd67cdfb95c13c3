/*
 * Base view model for a screen that lists selectable options for one guide airing and applies the
 * chosen one. The constructor stores the API provider and path, then calls onInitialise and
 * onCreateUpdateAction in that order. State comes from the subclass's onCreateStateSource and is
 * reloaded from the API's didOpen stream. onSetupBindings ties the update action's enabled flag to
 * the holder's enabledWhen stream. State is a closed set of Loading, Error and Ready, and
 * subclasses may override whether a successful update dismisses the screen, which it does by
 * default.
 */
package com.raltania.tablo.viewmodel.common.options.airing.select;

import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.options.airing.AiringOptionsVM;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData;
import com.raltania.tablo.viewmodel.common.options.common.select.OptionSelectViewData.Option;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public abstract class AiringOptionSelectVM extends StatefulViewModel<AiringOptionSelectVM.State>
{

    // region Fields

    private final AiringOptionsVM.APIProvider mApi;
    private final ObjectPath mGuideAiringPath;
    private final UpdateActionHolder mUpdateOptionActionHolder;

    //endregion


    // region Constructors

    public AiringOptionSelectVM(Tablo tablo,
                                ObjectPath guideAiringPath)
    {
        this(AiringOptionsVM.APIProvider
                .createFromTablo(tablo),
                guideAiringPath);
    }

    public AiringOptionSelectVM(AiringOptionsVM.APIProvider api,
                                ObjectPath guideAiringPath)
    {
        // The fields are set before any hook runs, because the no-argument onCreateStateSource
        // reads them.
        mApi = api;
        mGuideAiringPath = guideAiringPath;

        // onInitialise runs before the update holder exists, so an override must not call
        // getUpdateOptionAction.
        onInitialise();

        // The holder is assigned last. getUpdateOptionAction and bindUpdateActionEnabled both read
        // it.
        mUpdateOptionActionHolder = onCreateUpdateAction(api,
                guideAiringPath);
    }

    //endregion


    // region StatefulViewModel

    @Override
    protected Observable<State> onCreateStateSource()
    {
        return onCreateStateSource(mApi,
                mGuideAiringPath);
    }

    @Override
    protected Observable<Object> onCreateStateReloader()
    {
        // Each didOpen emission is the reload signal handed to StatefulViewModel.
        return mApi.didOpen();
    }

    protected Single<Boolean> onRequestShouldDismissOnSuccessfulUpdate(AiringOptionsVM.APIProvider api,
                                                                       ObjectPath guideAiringPath,
                                                                       Option option)
    {
        // By default every successful update dismisses the screen. Overrides receive the API, path
        // and chosen option to decide otherwise.
        return Single.just(true);
    }

    //endregion


    // region Getters

    public Single<Boolean> requestShouldDismissOnSuccessfulUpdate(final Option option)
    {
        return onRequestShouldDismissOnSuccessfulUpdate(mApi,
                mGuideAiringPath,
                option);
    }

    public VMAction1<Option, Void> getUpdateOptionAction()
    {
        return mUpdateOptionActionHolder.getUpdateAction();
    }

    //endregion


    // region Protected API

    @Override
    protected void onSetupBindings(CompositeDisposable disposable)
    {
        // The binding's Disposable is added to the composite, so it is disposed along with the
        // other bindings.
        disposable.add(bindUpdateActionEnabled());
    }

    protected void onInitialise()
    {
        // nop
    }

    protected abstract Observable<State> onCreateStateSource(AiringOptionsVM.APIProvider api,
                                                             ObjectPath guideAiringPath);

    protected abstract UpdateActionHolder onCreateUpdateAction(AiringOptionsVM.APIProvider api,
                                                               ObjectPath guideAiringPath);

    //endregion


    // region Update option

    private Disposable bindUpdateActionEnabled()
    {
        return mUpdateOptionActionHolder.getUpdateAction()
                .bindEnabled(mUpdateOptionActionHolder.getEnabledWhen());
    }

    //endregion


    // region State

    public abstract static class State
    {
        // region Constructors

        private State()
        {

        }

        //endregion


        // region State api

        public boolean isLoading()
        {
            // State's constructor is private, so only the nested Loading, Error and Ready can
            // extend it, and these three checks cover every state.
            return this instanceof Loading;
        }

        public boolean isError()
        {
            return this instanceof Error;
        }

        public boolean isReady()
        {
            return this instanceof Ready;
        }

        //endregion


        // region Casting

        @SuppressWarnings("unchecked")
        public <T extends State> T cast()
        {
            // The cast is unchecked. A wrong T fails with ClassCastException where the result is
            // used, not here.
            return (T) this;
        }

        //endregion


        // region Loading

        public static final class Loading extends State
        {

            // region Constructors

            public Loading()
            {
            }

            //endregion
        }

        //endregion


        // region Error

        public static final class Error extends State
        {
            // region Fields

            private final UserException mError;

            //endregion


            // region Constructors

            public Error(UserException error)
            {
                super();

                mError = error;
            }

            //endregion


            // region Getters

            public UserException getError()
            {
                return mError;
            }

            //endregion


            // region Object

            @Override
            public boolean equals(Object o)
            {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Error error = (Error) o;
                // Two Error states are equal when their UserExceptions are equal. Loading does not
                // override equals, so Loading instances compare by identity.
                return mError.equals(error.mError);
            }

            @Override
            public int hashCode()
            {
                return mError.hashCode();
            }

            //endregion
        }

        //endregion


        // region Ready

        public static final class Ready extends State
        {

            // region Fields

            private final OptionSelectViewData mViewData;

            //endregion


            // region Constructors

            public Ready(OptionSelectViewData viewData)
            {
                super();

                mViewData = viewData;
            }

            //endregion


            // region Getters

            public OptionSelectViewData getViewData()
            {
                return mViewData;
            }

            //endregion


            // region Object

            @Override
            public boolean equals(Object o)
            {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Ready ready = (Ready) o;
                // Ready states built from equal view data compare equal, so operators such as
                // distinctUntilChanged treat them as the same state.
                return mViewData.equals(ready.mViewData);
            }

            @Override
            public int hashCode()
            {
                return mViewData.hashCode();
            }

            @Override
            public String toString()
            {
                return "Ready{" +
                        "mViewData=" + mViewData +
                        '}';
            }

            //endregion
        }

        //endregion
    }

    //endregion


    // region UpdateActionHolder

    protected static final class UpdateActionHolder
    {
        // region Fields

        private final VMAction1<Option, Void> mUpdateAction;
        /**
         * enabledWhen is the stream that bindUpdateActionEnabled feeds into the action's enabled
         * flag.
         */
        private final Observable<Boolean> mEnabledWhen;

        //endregion


        // region Constructors

        public UpdateActionHolder(VMAction1<Option, Void> updateAction,
                                  Observable<Boolean> enabledWhen)
        {
            mUpdateAction = updateAction;
            mEnabledWhen = enabledWhen;
        }

        //endregion


        // region Getters

        public VMAction1<Option, Void> getUpdateAction()
        {
            return mUpdateAction;
        }

        public Observable<Boolean> getEnabledWhen()
        {
            return mEnabledWhen;
        }

        //endregion
    }

    //endregion
}
