/*
 * Shows a grid cell's background as a loading drawable, an error drawable, or a poster fetched by
 * Glide, with an optional title. Callers push BackgroundInfo values through bindBackgroundInfo
 * into a BehaviorSubject. While the view is attached, the subscription made in onAttachedToWindow
 * receives each distinct value on the main thread and routes it by loaded state to the placeholder
 * or image path. For a done state, updateTitle and setTitleText decide whether the title text and
 * the dimmer view are visible. unbindBackgroundInfo cancels the subscription and any Glide
 * request, then resets the view to the loading drawable with a fresh subject.
 */
package com.raltania.tablo.leanback.ui.showgrid.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;

public class ShowGridItemBackgroundView extends FrameLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_show_grid_item_background;
    /**
     * Drawable resource ids set in init. They are used both as direct placeholders and as Glide's
     * placeholder and error images.
     */
    private int mLoadingIndicator;
    private int mErrorIndicator;

    /**
     * Holds the latest BackgroundInfo. As a BehaviorSubject it replays that value to each new
     * subscriber, so info bound before the view is attached is still drawn once it attaches.
     * resetAppearance replaces it.
     */
    private BehaviorSubject<BackgroundInfo> mInfo;
    private TextView mTitleView;
    private ImageView mBackgroundImageView;
    private View mDimmer;

    /**
     * Subscription made on attach; null whenever the view is not subscribed.
     */
    private Disposable mDisposable;

    public ShowGridItemBackgroundView(@NonNull Context context) {
        super(context);
        init();
    }

    public ShowGridItemBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowGridItemBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShowGridItemBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by every constructor: inflates the layout into this view, finds the children, and
     * starts in the loading state so the cell shows the loading drawable before any info arrives.
     */
    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mInfo = BehaviorSubject.createDefault(BackgroundInfo.createLoadingInfo());
        mBackgroundImageView = findViewById(R.id.background);
        mTitleView = findViewById(R.id.title);
        mDimmer = findViewById(R.id.dimmer);

        mLoadingIndicator = R.drawable.leanback_show_cell_loading_indicator;
        mErrorIndicator = R.drawable.leanback_show_cell_failed_indicator;
        setBackgroundPlaceholder(mLoadingIndicator);

        // The outline is set to the view's bounds only on API 21 and later, and only where fast
        // alpha compositing is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && supportFastAlphaComposition()) {
            setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribes again on each attach; the subject replays its current value, so the view
        // redraws from the latest info at once.
        mDisposable = setupBindings();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposes before calling super, so no further info updates touch the child views during
        // detach.
        unsubscribe();
        super.onDetachedFromWindow();
    }

    private CompositeDisposable setupBindings() {
        CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(bindInfo());
        return disposables;
    }

    private Disposable bindInfo() {
        // distinctUntilChanged compares with BackgroundInfo.equals, so binding an equal info again
        // (same title, URL, flag and state) does not restart the image load. observeOn makes the
        // view updates run on the main thread, whatever thread pushed the value.
        return mInfo.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new safeDisposableObserver<BackgroundInfo>() {
                    @Override
                    public void onNext(BackgroundInfo info) {
                        // LOADING and DONE have their own branches; any other state, such as
                        // ERROR, shows the error drawable.
                        if (info.getLoadedState() == Loaded.State.LOADING) {
                            setLoadingInfo();
                        } else if (info.getLoadedState() == Loaded.State.DONE) {
                            setDoneInfo(info);
                        } else {
                            setErrorInfo();
                        }
                    }
                });
    }

    private void unsubscribe() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Values are drawn only while a subscription exists. After unbindBackgroundInfo they go to the
     * new subject and are shown once the view is next attached.
     */
    public void bindBackgroundInfo(BackgroundInfo info) {
        mInfo.onNext(info);
    }

    /**
     * Order matters: the subscription to the old subject is disposed before resetAppearance
     * replaces that subject.
     */
    public void unbindBackgroundInfo() {
        unsubscribe();
        resetAppearance();
    }

    private void setLoadingInfo() {
        setBackgroundPlaceholder(mLoadingIndicator);
    }

    private void setErrorInfo() {
        setBackgroundPlaceholder(mErrorIndicator);
    }

    private void setDoneInfo(BackgroundInfo info) {
        setBackgroundImageURL(info);
    }

    /**
     * With no URL, the image is cleared and the title is shown without the dimmer. With a URL,
     * Glide center-crops the image, shows the loading drawable while fetching and the error
     * drawable on failure, and cross-fades to the result. The listener sets the title once the
     * outcome is known.
     */
    private void setBackgroundImageURL(final BackgroundInfo info) {
        if (!info.getBackgroundURL().isPresent()) {
            mBackgroundImageView.setImageDrawable(null);
            updateTitle(info, false);
        } else {
            String url = info.getBackgroundURL().get().toString();
            RequestOptions options = new RequestOptions()
                                             .centerCrop()
                                             .placeholder(mLoadingIndicator)
                                             .error(mErrorIndicator);
            Glide.with(getContext())
                    .load(url)
                    .apply(options)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide go on to notify the target, which then
                            // shows the error drawable. The title is handled as if there were no
                            // image.
                            mBackgroundImageView.setImageDrawable(null);
                            updateTitle(info, false);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The placeholder stays in the view, so the cross-fade runs from it
                            // to the poster. Returning false lets Glide set the resource.
                            updateTitle(info, true);
                            return false;
                        }
                    })
                    .into(mBackgroundImageView);
        }
    }

    private void updateTitle(final BackgroundInfo info, boolean withImage) {
        // Clears the title when info is missing or not done, or when an image is shown whose
        // poster already carries the title. Example: a done info with posterHasTitle true shows no
        // title once its image loads, but shows its title without the dimmer if the load fails or
        // there is no URL.
        if (info == null || info.getLoadedState() != Loaded.State.DONE || (withImage && info.posterHasTitle())) {
            setTitleText("", false);
        } else {
            setTitleText(info.getTitleText().or(""), withImage);
        }
    }

    private void setTitleText(String text, boolean withImage) {
        // The dimmer appears only for a non-empty title over a loaded image; empty text or no
        // image hides it.
        boolean hasTitle = !Strings.isNullOrEmpty(text);
        mTitleView.setText(text);
        if (hasTitle && withImage) {
            showDimmer();
        } else {
            hideDimmer();
        }
    }

    /**
     * Checks visibility first, so an unchanged state makes no setVisibility call.
     */
    private void hideDimmer() {
        if (mDimmer.getVisibility() == View.VISIBLE) {
            mDimmer.setVisibility(View.GONE);
        }
    }

    private void showDimmer() {
        if (mDimmer.getVisibility() != View.VISIBLE) {
            mDimmer.setVisibility(View.VISIBLE);
        }
    }

    private void setBackgroundPlaceholder(@DrawableRes int resourceId) {
        mBackgroundImageView.setImageResource(resourceId);
    }

    private void resetAppearance() {
        // Clearing the Glide request stops a pending load from later writing into this view or
        // firing the listener for the old info.
        Glide.with(getContext()).clear(mBackgroundImageView);
        setBackgroundPlaceholder(mLoadingIndicator);
        // A fresh subject starting at loading, so the next subscriber does not replay the old
        // info.
        mInfo = BehaviorSubject.createDefault(BackgroundInfo.createLoadingInfo());

        mDimmer.setVisibility(View.GONE);
        mTitleView.setText("");
    }

    /**
     * Returns true in the layout editor so the preview takes the outline path. Otherwise it defers
     * to the platform's FAST_ALPHA_COMPOSITING feature.
     */
    private boolean supportFastAlphaComposition() {
        if (isInEditMode()) {
            return true;
        }

        if (Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_ALPHA_COMPOSITING)) {
            return true;
        }

        return false;
    }

    /**
     * Immutable description of one cell's background. The public constructor always yields DONE,
     * while loading and error values come from the factories with an absent title and URL.
     */
    public static final class BackgroundInfo {

        final private Optional<String> mTitleText;
        final private Optional<URL> mBackgroundURL;
        final private boolean mPosterHasTitle;
        final private Loaded.State mLoadedState;

        public BackgroundInfo(Optional<String> titleText, Optional<URL> backgroundURL, boolean posterHasTitle) {
            mTitleText = titleText;
            mBackgroundURL = backgroundURL;
            mPosterHasTitle = posterHasTitle;
            mLoadedState = Loaded.State.DONE;
        }

        private BackgroundInfo(Loaded.State loadedState) {
            mTitleText = Optional.absent();
            mBackgroundURL = Optional.absent();
            mPosterHasTitle = false;
            mLoadedState = loadedState;
        }

        public Optional<String> getTitleText() {
            return mTitleText;
        }

        public Optional<URL> getBackgroundURL() {
            return mBackgroundURL;
        }

        public boolean posterHasTitle() {
            return mPosterHasTitle;
        }

        public Loaded.State getLoadedState() {
            return mLoadedState;
        }

        /**
         * Value equality over all four fields; distinctUntilChanged relies on this to skip
         * repeated infos.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BackgroundInfo that = (BackgroundInfo) o;

            if (mPosterHasTitle != that.mPosterHasTitle) return false;
            if (!mTitleText.equals(that.mTitleText)) return false;
            if (!mBackgroundURL.equals(that.mBackgroundURL)) return false;
            return mLoadedState == that.mLoadedState;
        }

        @Override
        public int hashCode() {
            // Combines the same four fields as equals with the usual multiplier of 31, so equal
            // infos hash equally.
            int result = mTitleText.hashCode();
            result = 31 * result + mBackgroundURL.hashCode();
            result = 31 * result + (mPosterHasTitle ? 1 : 0);
            result = 31 * result + mLoadedState.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "BackgroundInfo{" +
                           "mTitleText=" + mTitleText +
                           ", mBackgroundURL=" + mBackgroundURL +
                           ", mPosterHasTitle=" + mPosterHasTitle +
                           ", mLoadedState=" + mLoadedState +
                           '}';
        }

        public static BackgroundInfo createErrorInfo() {
            return new BackgroundInfo(Loaded.State.ERROR);
        }

        public static BackgroundInfo createLoadingInfo() {
            return new BackgroundInfo(Loaded.State.LOADING);
        }
    }
}
