/*
 * Shows the message of an airing-details error state. bindAiringDetailsViewModel first drops any
 * earlier subscription. It then listens to the view model's state stream, keeps only Error states
 * and writes each one's localized UserException text into the inflated TextView on the main
 * thread. The subscription lives in mDisposable until the next bind or until the view leaves the
 * window.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public final class GuideAiringDetailsErrorView extends GuideAiringDetailsContentView {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_guide_show_details_airing_details_error;

    private TextView mErrorMessage;

    /**
     * Null while nothing is bound; set by bindAiringDetailsViewModel and cleared by unbind.
     */
    @Nullable
    private CompositeDisposable mDisposable;

    public GuideAiringDetailsErrorView(Context context) {
        super(context);
        init();
    }

    public GuideAiringDetailsErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuideAiringDetailsErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GuideAiringDetailsErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflates into this view itself, so the findViewById call below can find the message
        // view.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mErrorMessage = findViewById(R.id.errorMessage);
    }

    @Override
    public void setActionsVisible(boolean actionsVisible) {
        // The message is the only child here, so showing actions just lets the text take D-pad
        // focus.
        mErrorMessage.setFocusable(actionsVisible);
        mErrorMessage.setFocusableInTouchMode(actionsVisible);
    }

    @Override
    public void bindAiringDetailsViewModel(GuideAiringDetailsVM viewModel) {
        // The previous subscription is disposed first so that two view models never write into the
        // same text.
        unbind();

        mDisposable = setupBindings(viewModel);
    }

    private CompositeDisposable setupBindings(GuideAiringDetailsVM viewModel) {
        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(bindProperties(viewModel));

        return disposable;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops updates once the view is off screen; a later bind subscribes again.
        unbind();

        super.onDetachedFromWindow();
    }

    private void unbind() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    public void setError(UserException e) {
        mErrorMessage.setText(e.getLocalizedMessage(getContext()));
    }

    private Disposable bindProperties(GuideAiringDetailsVM viewModel) {
        // Non-error states are filtered out before the cast, so the cast cannot fail.
        // onErrorComplete ends the stream quietly if the state stream itself errors.
        return viewModel.getState()
                .filter(GuideAiringDetailsVM.State::isError)
                .cast(GuideAiringDetailsVM.State.Error.class)
                .map(GuideAiringDetailsVM.State.Error::getError)
                .onErrorComplete()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<UserException>() {
                    @Override
                    public void onNext(UserException error) {
                        setError(error);
                    }
                });
    }
}
