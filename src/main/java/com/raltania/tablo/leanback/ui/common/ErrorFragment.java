package com.raltania.tablo.leanback.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.raltania.common.HtmlCompat;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.analytics.events.FailedToLoadVideoEvent;
import com.raltania.tablo.analytics.events.NetworkErrorEvent;
import com.raltania.tablo.analytics.events.UnknownErrorEvent;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.network.NetworkInfoProvider;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.viewmodel.action.VMAction;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.exceptions.NetworkUserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.player.PlayerVM;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The Error Fragment displays the error described by a UserException, with optional
 * recover and cancel buttons.
 */
public final class ErrorFragment extends LeanbackFragment {

    private static final String ARGS_KEY_EXCEPTION = "com.raltania.tablo.leanback.ui.common.ErrorFragment.UserException";
    private static final String ARGS_KEY_VIEW_MODEL_NAME = "com.raltania.tablo.leanback.ui.common.ErrorFragment.ViewModelName";
    private static final String ARGS_KEY_RECOVER_BUTTON_TEXT = "com.raltania.tablo.leanback.ui.common.ErrorFragment.RECOVER_BUTTON";
    private static final String ARGS_KEY_CANCEL_BUTTON_TEXT = "com.raltania.tablo.leanback.ui.common.ErrorFragment.CANCEL_BUTTON";

    private Disposable mRecoverDisposable;
    private Disposable mCancelDisposable;
    private TextView mErrorMessage;
    private TextView mCauseMessage;
    private StyledButton mRecoverButton;
    private StyledButton mCancelButton;

    private CompositeDisposable mDisposable;

    public ErrorFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new ErrorFragmentView(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mErrorMessage = view.findViewById(com.raltania.tablo.leanback.R.id.errorMessage);
        mCauseMessage = view.findViewById(com.raltania.tablo.leanback.R.id.causeMessage);
        mRecoverButton = view.findViewById(com.raltania.tablo.leanback.R.id.recoverButton);
        mCancelButton = view.findViewById(com.raltania.tablo.leanback.R.id.cancelButton);
        configureView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        final View view = getView();
        // FOCUS_DOWN asks for the first focusable child from the top each time the fragment
        // starts.
        if (view != null) view.requestFocus(View.FOCUS_DOWN);
        // A new composite is made on each start because a disposed CompositeDisposable rejects
        // later additions.
        if (mDisposable != null) mDisposable.dispose();
        mDisposable = new CompositeDisposable();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cancel button is hidden again; it is shown in configureView only when its text is
        // non-empty.
        mCancelButton.setVisibility(View.GONE);
    }

    private void configureView(View view) {
        final Context context = view.getContext();
        final Bundle arguments = getArguments();
        final String recoverButtonText;
        final String cancelButtonText;

        // Without an exception, no text is set and the buttons keep their layout state. Missing
        // arguments throw here because they are not null-checked.
        if (!arguments.containsKey(ARGS_KEY_EXCEPTION)) {
            Timber.w("configureView: Arguments does not contain a UserException.");
            return;
        }

        final UserException exception = (UserException) arguments.getSerializable(ARGS_KEY_EXCEPTION);
        final String errorMessageText = exception.getLocalizedMessage(context);
        String causeMessageText = exception.getCauseOrResolution(context);

        Timber.d(exception, "configureView() UserException trace");
        if (exception.getCause() != null)
            Timber.d(exception.getCause(), "configureView() UserException.cause trace");
        // Add the detailed cause if it exists and we are looking at a non-production version of this app
        if (AppConfig.isDebug()) {
            if (causeMessageText == null || causeMessageText.isEmpty()) {
                Throwable cause = exception.getCause();
                if (cause != null) {
                    causeMessageText = cause.toString();
                }
            }
        }

        maybeEmitAnalyticsEvent(context, exception);

        mErrorMessage.setText(HtmlCompat.fromHtml(errorMessageText));
        mCauseMessage.setText(causeMessageText != null
                ? HtmlCompat.fromHtml(causeMessageText)
                : "");

        // A missing key and an explicit null both leave the button hidden. setText then gets "" or
        // null.
        if (arguments.containsKey(ARGS_KEY_RECOVER_BUTTON_TEXT)) {
            recoverButtonText = arguments.getString(ARGS_KEY_RECOVER_BUTTON_TEXT);
        } else {
            recoverButtonText = "";
        }

        if (arguments.containsKey(ARGS_KEY_CANCEL_BUTTON_TEXT)) {
            cancelButtonText = arguments.getString(ARGS_KEY_CANCEL_BUTTON_TEXT);
        } else {
            cancelButtonText = "";
        }

        if (recoverButtonText != null && !recoverButtonText.isEmpty()) {
            mRecoverButton.setVisibility(View.VISIBLE);
        }
        if (cancelButtonText != null && !cancelButtonText.isEmpty()) {
            mCancelButton.setVisibility(View.VISIBLE);
        }

        mRecoverButton.setText(recoverButtonText);
        mCancelButton.setText(cancelButtonText);
    }

    /**
     * The click binding waits for ON_START, when the view and button exist. Each call replaces and
     * disposes any earlier recover binding. The returned handle also cancels a binding that has
     * not started yet.
     */
    public <Action extends VMAction<R>, R> Disposable bindRecover(Action action, Function<Action, Disposable> executeAction) {
        final CompositeDisposable disposable = new CompositeDisposable();

        getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onStart() {
                final Disposable clickDisposable = VMActions.bindClick(action, mRecoverButton, executeAction);
                disposable.add(clickDisposable);
                updateRecoverDisposable(disposable);
                // The observer removes itself, so the button is bound only once even if the
                // fragment restarts.
                getLifecycle().removeObserver(this);
            }
        });

        return disposable;
    }

    public <Action extends VMAction0<R>, R> Disposable bindRecoverAction0(Action action) {
        // onErrorComplete swallows errors from the action, so a failed recover does not reach the
        // observer's error path.
        return bindRecover(action, vmAction -> {
            return vmAction.execute()
                    .onErrorComplete()
                    .subscribeWith(new defaultSafeDisposableObserver<>());
        });
    }

    public <Action extends VMAction<R>, R> Disposable bindCancel(Action action, Function<Action, Disposable> executeAction) {
        final CompositeDisposable disposable = new CompositeDisposable();

        getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onStart() {
                final Disposable clickDisposable = VMActions.bindClick(action, mCancelButton, executeAction);
                disposable.add(clickDisposable);
                updateCancelDisposable(disposable);
                getLifecycle().removeObserver(this);
            }
        });

        return disposable;
    }

    public <Action extends VMAction0<R>, R> Disposable bindCancelAction0(Action action) {
        return bindCancel(action, vmAction -> vmAction.execute()
                .onErrorComplete()
                .subscribeWith(new defaultSafeDisposableObserver<>()));
    }

    /**
     * Only the latest recover binding is kept live. The previous one is disposed so one click does
     * not run two actions.
     */
    private Disposable updateRecoverDisposable(Disposable disposable) {
        if (mRecoverDisposable != null) {
            mRecoverDisposable.dispose();
        }
        mRecoverDisposable = disposable;

        return disposable;
    }

    private Disposable updateCancelDisposable(Disposable disposable) {
        if (mCancelDisposable != null) {
            mCancelDisposable.dispose();
        }
        mCancelDisposable = disposable;

        return disposable;
    }

    /**
     * The first match wins. An unknown error that is also a video or network exception is reported
     * only as unknown.
     */
    private void maybeEmitAnalyticsEvent(@NonNull Context context, @NonNull UserException exception) {
        if (exception.isUnknownError()) {
            emitUnknownErrorEvent(exception);
        } else if (exception instanceof PlayerVM.FailedToLoadVideoException) {
            emitFailedToLoadVideoEvent(context, (PlayerVM.FailedToLoadVideoException) exception);
        } else if (exception instanceof NetworkUserException) {
            emitNetworkErrorEvent(exception);
        }
    }

    /**
     * Logs an Unknown Error analytics event for a UserException considered unknown, and
     * records the exception with Crashlytics.
     *
     * @param exception The UserException that represents an unknown error
     */
    private void emitUnknownErrorEvent(@NonNull UserException exception) {
        Fragment parent = getParentFragment();
        // "Not Attached" is reported when there is no parent fragment to name the view.
        String viewName = parent != null ? parent.getClass().getSimpleName() : "Not Attached";
        String reason = exception.toString();
        if (exception.getCause() != null) {
            reason += ", cause = " + exception.getCause().toString();
        }
        String viewModelName = getArguments().getString(ARGS_KEY_VIEW_MODEL_NAME);
        Analytics.getInstance().logEvent(new UnknownErrorEvent(viewName, viewModelName, reason));

        FirebaseCrashlytics.getInstance().log("Unknown Error");
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    private void emitNetworkErrorEvent(@NonNull UserException exception) {
        Fragment parent = getParentFragment();
        String viewName = parent != null ? parent.getClass().getSimpleName() : "Not Attached";
        String reason = exception.toString();
        if (exception.getCause() != null) {
            reason += ", cause = " + exception.getCause().toString();
        }
        Analytics.getInstance().logEvent(new NetworkErrorEvent(viewName, reason));
    }

    private void emitFailedToLoadVideoEvent(@NonNull Context context, PlayerVM.FailedToLoadVideoException error) {
        // Reads the connection type once, without blocking. After 10 seconds or on any error it
        // reports "Unknown", and the event is logged on the main thread.
        NetworkInfoProvider.subscribeNetworkInfo(context, false)
                .timeout(10, TimeUnit.SECONDS)
                .map(NetworkInfoProvider.NetworkInfo::getConnectionType)
                .onErrorReturn((ignoredError) -> "Unknown")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new safeDisposableObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        FailedToLoadVideoEvent event = error.toAnalyticsEvent(s);
                        Analytics.getInstance().logEvent(event);
                    }
                });
    }

    /**
     * The overloads differ only in which button keys are written. An absent key and an empty
     * string both mean no button.
     */
    private static Bundle createArguments(UserException exception, String viewModelName) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(ARGS_KEY_EXCEPTION, exception);
        bundle.putString(ARGS_KEY_VIEW_MODEL_NAME, viewModelName);
        return bundle;
    }

    private static Bundle createArguments(UserException exception, String viewModelName, String recoveryButtonText) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(ARGS_KEY_EXCEPTION, exception);
        bundle.putString(ARGS_KEY_VIEW_MODEL_NAME, viewModelName);
        bundle.putString(ARGS_KEY_RECOVER_BUTTON_TEXT, recoveryButtonText);
        return bundle;
    }

    private static Bundle createArguments(UserException exception, String viewModelName,
                                          String recoveryButtonText, String cancelButtonText) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable(ARGS_KEY_EXCEPTION, exception);
        bundle.putString(ARGS_KEY_VIEW_MODEL_NAME, viewModelName);
        bundle.putString(ARGS_KEY_RECOVER_BUTTON_TEXT, recoveryButtonText);
        bundle.putString(ARGS_KEY_CANCEL_BUTTON_TEXT, cancelButtonText);
        return bundle;
    }

    /**
     * Creates an {@link ErrorFragment} that displays a message explaining the issue
     * represented by the passed UserException. Additional information may be displayed if
     * the app is running in debug mode.
     *
     * @param exception     A UserException representing the error
     * @param viewModelName The name of the View Model the parent Fragment holds. Useful for
     *                      properly identifying where the error message came from.
     * @return The Created ErrorFragment
     */
    public static ErrorFragment create(UserException exception, String viewModelName) {
        final ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(createArguments(exception, viewModelName));
        return fragment;
    }

    /**
     * Creates an {@link ErrorFragment} that displays a message explaining the issue
     * represented by the passed UserException. Additional information may be displayed if
     * the app is running in debug mode. The recovery button will display the passed text.
     *
     * @param exception           A UserException representing the error
     * @param viewModelName       The name of the View Model the parent Fragment holds. Useful for
     *                            properly identifying where the error message came from.
     * @param recoveryButtonText  The text to display on the button used to attempt recovery of app
     *                            state
     * @return The created ErrorFragment
     */
    public static ErrorFragment create(UserException exception, String viewModelName, String recoveryButtonText) {
        final ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(createArguments(exception, viewModelName, recoveryButtonText));
        return fragment;
    }

    /**
     * Creates an {@link ErrorFragment} that displays a message explaining the issue
     * represented by the passed UserException. Additional information may be displayed if
     * the app is running in debug mode. The recovery button will display the passed text.
     *
     * @param exception           A UserException representing the error
     * @param viewModelName       The name of the View Model the parent Fragment holds. Useful for
     *                            properly identifying where the error message came from.
     * @param recoveryButtonText  The text to display on the button used to attempt recovery of app
     *                            state
     * @param cancelButtonText    The text to display on the button used to close the fragment and
     *                            return without attempting to resolve the error state
     * @return The created ErrorFragment
     */
    public static ErrorFragment create(UserException exception, String viewModelName, String recoveryButtonText, String cancelButtonText) {
        final ErrorFragment fragment = new ErrorFragment();
        fragment.setArguments(createArguments(exception, viewModelName, recoveryButtonText, cancelButtonText));
        return fragment;
    }
}
