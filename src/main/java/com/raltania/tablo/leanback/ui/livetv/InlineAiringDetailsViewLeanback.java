/*
 * Shows one airing's details inline and switches between a loading panel, an error panel and a
 * content panel. setViewModel subscribes to the view model's Loaded<Properties> stream, maps each
 * value to a ViewState and relays it into the BehaviorSubject mViewState. Four main-thread
 * subscribers to that subject fill in the text and poster and make exactly one panel visible. The
 * Glide request manager is set on attach, and detaching disposes every binding, so setViewModel
 * must be called again after reattaching for updates to resume.
 */
package com.raltania.tablo.leanback.ui.livetv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.indicators.ScheduleStateIndicatorView;
import com.raltania.tablo.leanback.ui.widgets.ScheduleQualifierView;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;
import com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails.AiringDetailsViewModel;
import com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails.Properties;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;

public final class InlineAiringDetailsViewLeanback extends FrameLayout {

  private ViewGroup mContentContainer;
  private ViewGroup mLoadingContainer;
  private ViewGroup mErrorContainer;

  private TextView mTitleView;
  private TextView mAirdateView;
  private TextView mRelativeDisplayTimeView;
  private TextView mDescriptionView;

  private ImageView mPosterView;
  private ScheduleQualifierView mQualifierLive;
  private ScheduleQualifierView mQualifierNew;
  private ScheduleStateIndicatorView mScheduleStateIndicator;

  private TextView mErrorLabel;

  /**
   * Seeded with Loading and kept across view model swaps. As a BehaviorSubject it hands each new
   * subscriber the latest state at once, so a rebind first shows whatever the previous view model
   * last produced.
   */
  private BehaviorSubject<ViewState> mViewState;
  private RequestManager mImageRequestManager;
  /**
   * Holds the poster URL last recorded by loadImageURL and lets the same image be skipped;
   * clearImage sets it back to null.
   */
  private String mImageURL;
  private AiringDetailsViewModel mViewModel;
  /**
   * Holds every binding for the current view model. It is null before the first setViewModel call
   * and after detach.
   */
  private Disposable mDisposable;

  public InlineAiringDetailsViewLeanback(final Context context) {
    super(context);
    init();
  }

  public InlineAiringDetailsViewLeanback(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public InlineAiringDetailsViewLeanback(final Context context,
                                         final AttributeSet attrs,
                                         final int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public InlineAiringDetailsViewLeanback(final Context context,
                                         final AttributeSet attrs,
                                         final int defStyleAttr,
                                         final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    // Seeded with Loading so the first binding shows the loading panel until the view model emits.
    mViewState = BehaviorSubject.createDefault(new ViewState.Loading());

    LayoutInflater.from(getContext()).inflate(
        R.layout.leanback_view_livetv_inline_airing_details,
        this,
        true
    );

    mContentContainer = (ViewGroup) findViewById(R.id.contentContainer);
    mLoadingContainer = (ViewGroup) findViewById(R.id.loadingContainer);
    mErrorContainer = (ViewGroup) findViewById(R.id.errorContainer);

    mTitleView = (TextView) findViewById(R.id.title);
    mAirdateView = (TextView) findViewById(R.id.airingTitle);
    mRelativeDisplayTimeView = (TextView) findViewById(R.id.startsInLabel);
    mDescriptionView = (TextView) findViewById(R.id.description);
    mPosterView = (ImageView) findViewById(R.id.poster);

    // Qualifier value 1 marks a live airing, 2 a new one.
    mQualifierLive = (ScheduleQualifierView) findViewById(R.id.qualifierLive);
    mQualifierLive.setQualifier(new Qualifiers(Qualifiers.LIVE));
    mQualifierLive.setStyle(ScheduleQualifierView.Style.LIGHT);

    mQualifierNew = (ScheduleQualifierView) findViewById(R.id.qualifierNew);
    mQualifierNew.setQualifier(new Qualifiers(Qualifiers.NEW));
    mQualifierNew.setStyle(ScheduleQualifierView.Style.LIGHT);

    mScheduleStateIndicator = (ScheduleStateIndicatorView) findViewById(R.id.scheduleStateIndicator);

    mErrorLabel = (TextView) findViewById(R.id.errorLabel);
  }

  public void setViewModel(final AiringDetailsViewModel viewModel) {
    // Drops the previous view model's bindings first, so two models never write into the same
    // views.
    if (mDisposable != null) {
      mDisposable.dispose();
    }

    mViewModel = viewModel;
    mDisposable = setupBindings();

    requestLayout();
    invalidate();
  }

  public AiringDetailsViewModel getViewModel() {
    return mViewModel;
  }

  private void cancelImageRequest() {
    // Before the first attach there is no request manager, and loadImageURL has made no request,
    // so there is nothing to cancel.
    if (mImageRequestManager != null) {
      mImageRequestManager.clear(mPosterView);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Taken on each attach. loadImageURL starts a Glide request only while this field is set.
    mImageRequestManager = Glide.with(getContext());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // mDisposable is null here if setViewModel was never called or the view was already detached.
    if (mDisposable != null) {
      mDisposable.dispose();
    }
    mDisposable = null;
  }

  private Disposable setupBindings() {
    final CompositeDisposable disposable = new CompositeDisposable();
    // bindViewStateProperty feeds mViewState and the other four only read it. Disposing the
    // returned composite stops all five at once.
    disposable.add(bindViewStateProperty());
    disposable.add(bindViewState());
    disposable.add(bindContentVisibility());
    disposable.add(bindLoadingVisibility());
    disposable.add(bindErrorVisibility());
    return disposable;
  }

  private Disposable bindViewStateProperty() {
    // Maps each Loaded<Properties> from the view model to a ViewState and hands that stream, with
    // mViewState, to relayValues. The returned Disposable ends the relay.
    return ObservableExtensionsKt.relayValues(
        mViewModel.getProperties().map(this::viewStateForProperties),
        mViewState
    );
  }

  private Disposable bindViewState() {
    return mViewState
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<ViewState>() {
          @Override
          public void onNext(final ViewState viewState) {
            updateViewState(viewState);
          }
        });
  }

  private Disposable bindContentVisibility() {
    return mViewState
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<ViewState>() {
          @Override
          public void onNext(final ViewState viewState) {
            // Ready shows the content panel while the two sibling bindings show loading or error.
            // Each state is exactly one of the three final subclasses, so exactly one panel is
            // visible at a time.
            mContentContainer.setVisibility(
                viewState.isReady() ? VISIBLE : GONE
            );
          }
        });
  }

  private Disposable bindLoadingVisibility() {
    return mViewState
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<ViewState>() {
          @Override
          public void onNext(final ViewState viewState) {
            mLoadingContainer.setVisibility(
                viewState.isLoading() ? VISIBLE : GONE
            );
          }
        });
  }

  private Disposable bindErrorVisibility() {
    return mViewState
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<ViewState>() {
          @Override
          public void onNext(final ViewState viewState) {
            mErrorContainer.setVisibility(
                viewState.isError() ? VISIBLE : GONE
            );
          }
        });
  }

  private ViewState viewStateForProperties(final Loaded<Properties> properties) {
    // Checks loading, then error, then done. A value that is none of these throws, and because
    // this runs inside map, the exception ends the properties stream with an error.
    if (properties.isLoading()) {
      return new ViewState.Loading();
    } else if (properties.isError()) {
      return new ViewState.Error(properties.getError());
    } else if (!properties.isDone()) {
      throw new IllegalStateException("Unknown properties loaded state: " + properties);
    } else {
      return new ViewState.Ready(properties.getValue());
    }
  }

  private void updateViewState(final ViewState viewState) {
    // Loading needs nothing here, because bindLoadingVisibility alone handles the loading panel.
    if (viewState.isReady()) {
      updateReadyState(viewState);
    } else if (viewState.isError()) {
      updateErrorState(viewState);
    }
  }

  private void updateReadyState(final ViewState viewState) {
    // cast() is unchecked. The isReady() check in updateViewState ensures the instance is Ready.
    final ViewState.Ready readyState = (ViewState.Ready) viewState.cast();

    mPosterView.animate().alpha(1).start();

    final Properties airingDetails = readyState.getProperties();
    mTitleView.setText(airingDetails.getTitle());

    mScheduleStateIndicator.setScheduleState(airingDetails.getAiringScheduleState());

    final String airingTitle = airingDetails.getScheduleSummary().getLocalizedString(getContext());
    mAirdateView.setText(airingTitle);

    final String startsInLabel = airingDetails.relativeDisplayTime();
    mRelativeDisplayTimeView.setText(startsInLabel);

    // An absent plot becomes an empty string, so the previous airing's description is cleared
    // rather than left showing.
    final String plot = airingDetails.getPlot().or("");
    mDescriptionView.setText(plot);

    // An absent thumbnail clears the poster. A present one is requested only if its URL string
    // differs from mImageURL.
    loadImageURLIfPresent(airingDetails.getShowThumbnailURL());

    final Qualifiers qualifiers = airingDetails.getAiringScheduleQualifiers();
    // Each badge is toggled on its own. For example, qualifiers that contain LIVE but not NEW show
    // the live badge and hide the new one.
    final int liveVisibility = qualifiers.contains(Qualifiers.LIVE) ? VISIBLE : GONE;
    final int newVisibility = qualifiers.contains(Qualifiers.NEW) ? VISIBLE : GONE;
    mQualifierLive.setVisibility(liveVisibility);
    mQualifierNew.setVisibility(newVisibility);
  }

  private void loadImageURLIfPresent(final Optional<URL> url) {
    if (!url.isPresent()) {
      clearImage();
    } else {
      final URL actualURL = url.get();
      final String urlString = actualURL.toString();
      loadImageURL(urlString);
    }
  }

  private void loadImageURL(final String urlString) {
    // Repeated Ready states for the same airing arrive here with the same URL. Returning early
    // avoids restarting the request and replaying the cross-fade.
    if (urlString.equals(mImageURL)) {
      return;
    }
    mImageURL = urlString;

    // Center-crops the poster to fill the view and cross-fades it over the previous drawable.
    final RequestOptions options = new RequestOptions().centerCrop();
    if (mImageRequestManager != null) {
      mImageRequestManager
          .load(mImageURL)
          .apply(options)
          .transition(DrawableTransitionOptions.withCrossFade())
          .into(mPosterView);
    }
  }

  private void clearImage() {
    // Cancels any pending Glide load first, so it cannot finish after the transparent placeholder
    // has been set.
    cancelImageRequest();
    mPosterView.setImageResource(R.drawable.drawable_transparent);
    // Resetting the URL means the next present URL triggers a fresh load, even if it is the one
    // just cleared.
    mImageURL = null;
  }

  private void updateErrorState(final ViewState viewState) {
    final ViewState.Error errorState = (ViewState.Error) viewState.cast();
    // UserException builds its message localized with this view's context.
    final String errorMessage = errorState.getError().getLocalizedMessage(
        InlineAiringDetailsViewLeanback.this.getContext());
    mErrorLabel.setText(errorMessage);
  }

  /**
   * Each emitted state is an instance of exactly one of three final subclasses. The is* checks use
   * instanceof, and cast() is an unchecked generic cast that callers guard with those checks.
   */
  private static abstract class ViewState {
    public boolean isReady() {
      return this instanceof Ready;
    }

    public boolean isError() {
      return this instanceof Error;
    }

    public boolean isLoading() {
      return this instanceof Loading;
    }

    public <T extends ViewState> T cast() {
      return (T) this;
    }

    public static final class Loading extends ViewState {
    }

    public static final class Ready extends ViewState {
      private final Properties mProperties;

      public Ready(final Properties properties) {
        mProperties = properties;
      }

      public Properties getProperties() {
        return mProperties;
      }
    }

    public static final class Error extends ViewState {
      private final UserException mError;

      public Error(final UserException error) {
        mError = error;
      }

      public UserException getError() {
        return mError;
      }
    }
  }
}
