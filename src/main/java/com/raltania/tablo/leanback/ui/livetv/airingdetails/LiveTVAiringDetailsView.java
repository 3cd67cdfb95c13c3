/*
 * Shows the details of one live-TV airing on a focus-driven TV screen: title, subtitle, air date,
 * a countdown label, a plot summary, live/new badges, schedule state, a poster with a matching
 * background image, and rows of action buttons. Every constructor inflates the layout and wires
 * child views in init, so the update, bind and listener methods work only after construction.
 * Callers push data in through updateViewState and updateScheduleBar and connect view-model
 * actions and RxJava streams through the bind methods, each of which returns a Disposable the
 * caller owns. Focus movement goes through ChildFocusHelper first, then the framework default,
 * then a special case for leaving the poster, and key events go first to an optional delegate.
 */
package com.raltania.tablo.leanback.ui.livetv.airingdetails;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.leanback.ui.common.StyledActionButton;
import com.raltania.tablo.leanback.ui.common.SummaryView;
import com.raltania.tablo.leanback.ui.common.indicators.ScheduleStateIndicatorView;
import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsBarView;
import com.raltania.tablo.leanback.ui.common.options.airing.select.GuideAiringDetailsOptionsViewData;
import com.raltania.tablo.leanback.ui.widgets.ButtonBarView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.leanback.ui.widgets.ScheduleQualifierView;
import com.raltania.tablo.leanback.ui.widgets.segmented.SegmentedButtonGroup;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.objects.guide.AiringScheduleState;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;
import com.raltania.tablo.ui.rx.action.CompositeBindStrategy;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;
import com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails.Properties;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.net.URL;
import java.util.List;

public class LiveTVAiringDetailsView extends FrameLayout {

  /**
   * The layout is inflated directly into this FrameLayout, so every id looked up in init must
   * exist in it or the matching field stays null.
   */
  private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_livetv_airing_details;

  private BackgroundImageView mBackgroundView;
  private TextView mTitleView;
  private TextView mAiringTitleView;
  private TextView mAirdateView;
  private TextView mStartsInView;
  private ImageView mPosterView;
  private SummaryView mDescriptionView;
  private ViewGroup mAiringTitleWrapper;

  private ScheduleStateIndicatorView mScheduleStateIndicator;
  private ScheduleQualifierView mQualifierLive;
  private ScheduleQualifierView mQualifierNew;

  private ViewGroup mVerticalButtonBar;
  private ButtonBarView mButtonBar;
  private StyledActionButton mWatchButton;
  private StyledActionButton mRecordButton;
  private StyledActionButton mOptionsButton;

  private StyledActionButton mResolveConflict;

  private ChildFocusHelper mChildFocusHelper;
  private TextView mAiringPathDebugView;

  private SegmentedButtonGroup mScheduleActionBar;
  private ViewGroup mScheduleActionBarLabels;
  private ProgressBar mScheduleActionSpinner;

  /**
   * Null means clicks on the segmented schedule bar are dropped. It is set through
   * setScheduleOptionSelectListener.
   */
  @Nullable
  private Consumer<ScheduleOption> mScheduleOptionSelectListener;

  /**
   * When set and it returns true, dispatchKeyEvent stops there and the event never reaches child
   * views.
   */
  @Nullable private DispatchKeyDelegate mKeyDelegate;

  private AiringOptionsBarView mAiringOptionsBar;

  public LiveTVAiringDetailsView(final Context context) {
    super(context);
    init(context);
  }

  public LiveTVAiringDetailsView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public LiveTVAiringDetailsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public LiveTVAiringDetailsView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context);
  }

  /**
   * The ChildFocusHelper is created before the fields its delegate reads are assigned. This works
   * because getChildren reads them only when called later, not at creation.
   */
  private void init(final Context pContext) {
    final Resources res = getResources();
    inflate(pContext, LAYOUT_RESOURCE_ID, this);

    (mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
      @Override
      public List<? extends View> getChildren() {
        // The list is rebuilt on every call and filtered to the views that are currently strictly
        // focusable, so buttons that are hidden or disabled drop out of vertical navigation
        // without extra bookkeeping.
        return ChildFocusHelper.filterStrictlyFocusable(
            Lists.<View>newArrayList(
                mDescriptionView.getButton(),
                mOptionsButton,
                mButtonBar,
                mScheduleActionBar
            )
        );
      }
    })).setOrientation(ChildFocusHelper.Orientation.VERTICAL);

    mBackgroundView = findViewById(R.id.backgroundView);

    mTitleView = findViewById(R.id.title);
    mAiringTitleView = findViewById(R.id.airingTitle);
    mAirdateView = findViewById(R.id.airdate);
    mStartsInView = findViewById(R.id.startsInLabel);
    mPosterView = findViewById(R.id.poster);

    mDescriptionView = findViewById(R.id.description);
    // The summary is capped at two lines; its button (labelled in updateViewState) is the way to
    // the full plot.
    mDescriptionView.setMaxLines(2);
    final TextView textView = mDescriptionView.getTextView();
    textView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));
    textView.setTextColor(ContextCompat.getColor(pContext, R.color.livetv_airing_details_description_text_color));
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.livetv_airing_details_description_text_size));
    // The summary text gets a 1-pixel shadow offset 1 pixel downward so it stays readable over the
    // background image.
    textView.setShadowLayer(1f, 0f, 1f, ContextCompat.getColor(pContext, R.color.black_alpha75));

    mAiringTitleWrapper = findViewById(R.id.airingTitleWrapper);

    mScheduleStateIndicator = findViewById(R.id.scheduleStateIndicator);
    // Qualifier flags: 1 = live, 2 = new
    mQualifierLive = findViewById(R.id.qualifierLive);
    mQualifierLive.setQualifier(new Qualifiers(Qualifiers.LIVE));
    mQualifierLive.setStyle(ScheduleQualifierView.Style.LIGHT);
    mQualifierNew = findViewById(R.id.qualifierNew);
    mQualifierNew.setQualifier(new Qualifiers(Qualifiers.NEW));
    mQualifierNew.setStyle(ScheduleQualifierView.Style.LIGHT);

    mAiringPathDebugView = findViewById(R.id.airingPath);

    mVerticalButtonBar = findViewById(R.id.verticalButtonBar);
    mButtonBar = findViewById(R.id.buttonBar);
    mWatchButton = findViewById(R.id.watchAction);
    mRecordButton = findViewById(R.id.scheduleAction);
    mOptionsButton = findViewById(R.id.optionsAction);
    mResolveConflict = findViewById(R.id.resolveConflictAction);
    // Focus entering this view lands on the button bar first when the helper can place it there.
    mChildFocusHelper.setPreferredInitialFocusView(mButtonBar);

    final String pluralAiringName = res.getString(R.string.common_airing_plural);
    // Both record labels take the plural airing word as a format argument, while the unschedule
    // label takes none.
    final String optionAllAiring = getResources().getString(R.string.common_record_all_airing_button_text, pluralAiringName);
    final String optionNewAiring = getResources().getString(R.string.common_record_new_airing_button_text, pluralAiringName);
    final String optionUnschedule = getResources().getString(R.string.common_unschedule_airing_button_text);
    mScheduleActionBar = findViewById(R.id.scheduleActionBar);
    // Focus search inside the segmented bar does not fall through to the framework default, so
    // leaving the bar is handled by this view's focusSearch and the helper.
    mScheduleActionBar.setFocusSearchViaSuperEnabled(false);
    //Order here matters for control positioning!
    mScheduleActionBar.setOptions(Lists.newArrayList(
        createOption(ScheduleOption.SCHEDULE_OPTION_RECORD_ALL.getOption(), optionAllAiring),
        createOption(ScheduleOption.SCHEDULE_OPTION_RECORD_NEW.getOption(), optionNewAiring),
        createOption(ScheduleOption.SCHEDULE_OPTION_UNSCHEDULE.getOption(), optionUnschedule)
    ));
    // The clicked option id is mapped back to the enum. An id that matches no ScheduleOption
    // reaches the listener as null.
    mScheduleActionBar.setOnOptionClickListener(new SegmentedButtonGroup.OnOptionClickListener() {
      @Override
      public void onOptionClicked(SegmentedButtonGroup.Option pOption) {
        if (mScheduleOptionSelectListener != null) {
          mScheduleOptionSelectListener.accept(ScheduleOption.valueForOption(pOption.getId()));
        }
      }
    });
    mScheduleActionSpinner = findViewById(R.id.scheduleActionSpinner);
    mScheduleActionBarLabels = findViewById(R.id.scheduleActionBarLabels);

    mAiringOptionsBar = findViewById(R.id.airing_options_bar);
    // The options bar starts hidden. updateAiringOptionsBarView only hides it again or updates its
    // offsets.
    mAiringOptionsBar.setVisibility(GONE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The helper attaches after the framework has attached this view.
    mChildFocusHelper.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    // The helper detaches first, while this view is still attached.
    mChildFocusHelper.onDetachedFromWindow();
    super.onDetachedFromWindow();
  }

  private void cancelImageRequest() {
    Glide.with(getContext()).clear(mPosterView);
  }

  @Override
  protected boolean onRequestFocusInDescendants(final int pDirection, final Rect pPreviouslyFocusedRect) {
    // The helper gets the first chance to place focus, for example on the preferred button bar.
    if (mChildFocusHelper.onRequestFocusInDescendants(pDirection, pPreviouslyFocusedRect)) {
      return true;
    }

    // Otherwise, focus on the poster as a fallback.
    if (!hasFocus() && !mPosterView.hasFocus()) {
      // The poster is tried only when it can take focus right now. A failed requestFocus falls
      // through to the default search below.
      if (ViewUtil.isStrictlyFocusable(mPosterView)) {
        if (mPosterView.requestFocus()) {
          return true;
        }
      }
    }

    // With neither the helper nor the poster taking focus, the framework searches the children
    // itself.
    return super.onRequestFocusInDescendants(pDirection, pPreviouslyFocusedRect);
  }

  @Override
  public View focusSearch(final View pFocused, final int pDirection) {
    // Try to satisfy the request using the child focus helper first.
    final View viaHelper = mChildFocusHelper.focusSearch(pFocused, pDirection);
    if (viaHelper != null) {
      return viaHelper;
    }

    // Default behavior next.  If that results in a view which is a child of this one, take the
    // result.
    final View viaSuper = super.focusSearch(pFocused, pDirection);
    // A default result inside this view, such as a sibling button, is kept. Only results that
    // would leave the view reach the poster check below.
    if (ViewUtil.isViewChildOf(viaSuper, this)) {
      return viaSuper;
    }

    // At this point, the only special case is focus leaving the poster.
    if (mPosterView.isFocused()) {
      // If possible, focus the button bar.
      if (mButtonBar.getVisibleButtonCount() > 0) {
        return mButtonBar;
      }

      // Otherwise, if there's an action button in the description, focus that.
      if (mDescriptionView.isButtonVisible()) {
        return mDescriptionView.getButton();
      }
    }

    // Otherwise the default result stands, which may let focus leave this view.
    return viaSuper;
  }

  /**
   * The id should be one of the ScheduleOption strings so that valueForOption can map a click back
   * to the enum.
   */
  public static SegmentedButtonGroup.Option createOption(final String pOptionId, final String pLabel) {
    return new SegmentedButtonGroup.Option(pOptionId, pLabel);
  }


  public void setAiringOptionsButtonVisible(final boolean pVisible) {
    mOptionsButton.setVisibility(pVisible ? VISIBLE : GONE);
  }

  /**
   * Fades the poster back to full opacity and fills every text, badge and button from one
   * Properties snapshot. It also recomputes the countdown through updateRelativeDisplayTime.
   */
  public void updateViewState(final Properties pViewProperties) {
    mPosterView.animate().alpha(1.0f).start();

    mTitleView.setText(pViewProperties.getTitle());
    mScheduleStateIndicator.setScheduleState(pViewProperties.getAiringScheduleState());

    // An absent subtitle sets null text and hides the whole wrapper rather than leaving an empty
    // row.
    final String subtitle = pViewProperties.getSubtitle().orNull();
    mAiringTitleView.setText(subtitle);
    mAiringTitleWrapper.setVisibility(subtitle != null ? VISIBLE : GONE);

    mAirdateView.setText(pViewProperties.getScheduleSummary().getLocalizedString(getContext()));
    updateRelativeDisplayTime(pViewProperties);

    // An absent plot becomes an empty string, so stale text from an earlier airing is replaced.
    final String plot = pViewProperties.getPlot().or("");
    mDescriptionView.getTextView().setText(plot);
    mDescriptionView.getButton().setText("More");
    loadImageURLIfPresent(pViewProperties.getShowThumbnailURL());

    final Qualifiers qualifiers = pViewProperties.getAiringScheduleQualifiers();
    mQualifierLive.setVisibility(qualifiers.contains(Qualifiers.LIVE) ? VISIBLE : GONE);
    mQualifierNew.setVisibility(qualifiers.contains(Qualifiers.NEW) ? VISIBLE : GONE);

    // All three checks must pass. A requested, non-movie airing with the feature on shows the
    // options button, while any movie hides it. When shown while the poster holds focus, focus is
    // moved to the button bar.
    final boolean showOptions = pViewProperties.getShow().getPath().getKind() != ObjectKind.GUIDE_MOVIE
                                && pViewProperties.getAiringScheduleState().isRequested()
                                && pViewProperties.isAiringOptionsFeatureEnabled();
    if (showOptions) {
      mOptionsButton.setVisibility(VISIBLE);
      if(mPosterView.hasFocus()) {
        mButtonBar.requestFocus();
      }
    } else {
      mOptionsButton.setVisibility(GONE);
    }

    // The resolve-conflict button is visible only while the airing's schedule state reports a
    // conflict.
    mResolveConflict.setVisibility(pViewProperties.getAiringScheduleState().isInConflict() ? VISIBLE : GONE);

    mAiringPathDebugView.setText(pViewProperties.getAiring().getPath().getPath());
    // INVISIBLE rather than GONE keeps the path text's space in the layout in both debug and
    // non-debug builds.
    mAiringPathDebugView.setVisibility(AppConfig.isDebug() ? VISIBLE : INVISIBLE);
  }

  /**
   * Separate from updateViewState, so the schedule bar can be updated or cleared on its own. An
   * absent value hides the bar and its labels and disables it.
   */
  public void updateScheduleBar(@NonNull final Optional<Properties> pPropertiesOptional) {
    if (pPropertiesOptional.isPresent()) {
      final Properties pViewProperties = pPropertiesOptional.get();

      String option = null;
      // The show's schedule state selects the checked segment. For any state other than these
      // three, option stays null and that null is passed to setCheckedOptionId.
      switch (pViewProperties.getShowScheduleState()) {
        case ALL:
          option = ScheduleOption.SCHEDULE_OPTION_RECORD_ALL.getOption();
          break;
        case NEW:
          option = ScheduleOption.SCHEDULE_OPTION_RECORD_NEW.getOption();
          break;
        case NONE:
          option = ScheduleOption.SCHEDULE_OPTION_UNSCHEDULE.getOption();
          break;
      }
      mScheduleActionBar.setCheckedOptionId(option);

      final boolean isNotMovie = pViewProperties.getShow().getPath().getKind() != ObjectKind.GUIDE_MOVIE;
      // Interaction also requires the build's scheduling behaviour to be read-write, so a
      // read-only build hides the bar even for series.
      final boolean schedulerAllowsInteraction = VariantConfig.getSchedulingBehaviour().isReadWrite();
      final boolean scheduleActionEnabled = isNotMovie && schedulerAllowsInteraction;
      mScheduleActionBar.setEnabled(scheduleActionEnabled);

      // The bar and its labels always share the same visibility. For example, a movie yields GONE
      // for both.
      final int v = scheduleActionEnabled ? VISIBLE : GONE;
      mScheduleActionBar.setVisibility(v);
      mScheduleActionBarLabels.setVisibility(v);
    } else {
      mScheduleActionBar.setEnabled(false);
      mScheduleActionBar.setVisibility(GONE);
      mScheduleActionBarLabels.setVisibility(GONE);
    }
  }

  /**
   * Can be called alone to refresh the countdown label without rebinding the rest of the view.
   */
  public void updateRelativeDisplayTime(final Properties pViewProperties) {
    final String relativeDisplayTime = pViewProperties.relativeDisplayTime();
    mStartsInView.setText(relativeDisplayTime);
  }

  /**
   * An absent URL becomes a null string, which is passed on to Glide and to the background view.
   */
  public void loadImageURLIfPresent(final Optional<URL> pOptionalURL) {
    loadImageURL(pOptionalURL.transform(URL::toString).orNull());
  }

  /**
   * A failed load shows the transparent drawable, centre-cropped. The cross-fade smooths the
   * change from the previous poster.
   */
  public void loadImageURL(final String pURL) {
    final RequestOptions options = new RequestOptions()
        .error(R.drawable.drawable_transparent)
        .centerCrop();

    Glide.with(getContext())
        .load(pURL)
        .apply(options)
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(mPosterView);

    // The background is driven from the same URL as the poster, so the two stay matched.
    mBackgroundView.setImageFromURL(pURL);
  }

  /**
   * Puts the transparent placeholder on the poster and passes a null URL to the background view,
   * with a cast to pick the String overload.
   */
  public void clearImage() {
    //Set placeholder image
    mPosterView.setImageResource(R.drawable.drawable_transparent);
    mBackgroundView.setImageFromURL((String) null);
  }

  /**
   * Returns the summary's button, which differs from the button bar the helper prefers when focus
   * enters the view.
   */
  public View getDefaultFocus() {
    return mDescriptionView.getButton();
  }

  public Disposable bindWatchAction(
      final VMAction0<ObjectPath> pWatchAction,
      final Function<VMAction0<ObjectPath>, Disposable> pActionErrorTransformer) {

    // The watch action fires on a click or on a playable key press while the button is focused.
    final CompositeBindStrategy bindStrategy = new CompositeBindStrategy(VMActions.ON_CLICK, VMActions.ON_PLAYABLE_KEY_PRESS);
    return VMActions.bind(pWatchAction, mWatchButton, bindStrategy, pActionErrorTransformer);
  }

  public Disposable bindRecordAction(
        final VMAction0<AiringScheduleState> pRecordAction,
        final Function<VMAction0<AiringScheduleState>, Disposable> pActionErrorTransformer) {
    // The record action is bound to clicks only. The returned Disposable ends the binding.
    return VMActions.bindClick(pRecordAction, mRecordButton, pActionErrorTransformer);
  }

  public Disposable bindAiringOptionsButton(final VMAction0<Void> pYesAction, final Function<VMAction0<Void>, Disposable> pActionErrorTransformer) {
    return VMActions.bindClick(pYesAction, mOptionsButton, pActionErrorTransformer);
  }

  /**
   * Each emission replaces every segment of the schedule bar on the main thread. These replace the
   * three options built in init.
   */
  public Disposable bindShowScheduleActionBarLabels(final Observable<List<SegmentedButtonGroup.Option>> pScheduleOptionsObservable) {
    return pScheduleOptionsObservable
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<List<SegmentedButtonGroup.Option>>() {
          @Override
          public void onNext(final List<SegmentedButtonGroup.Option> pList) {
            mScheduleActionBar.setOptions(pList);
          }
        });
  }


  public Disposable bindShowScheduleIsExecuting(final Observable<Boolean> pIsExecutingObservable) {
    return pIsExecutingObservable
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<Boolean>() {
          @Override
          public void onNext(final Boolean pExecuting) {
            // The spinner and the bar's executing state always switch together.
            mScheduleActionSpinner.setVisibility(pExecuting ? VISIBLE : GONE);
            mScheduleActionBar.setIsExecuting(pExecuting);
          }
        });
  }

  public Disposable bindShowScheduleIsEnabled(final Observable<Boolean> pIsEnabledObservable) {
    return pIsEnabledObservable
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<Boolean>() {
          @Override
          public void onNext(final Boolean pEnabled) {
            // Whichever of this stream and updateScheduleBar sets the bar's enabled state last
            // wins.
            mScheduleActionBar.setEnabled(pEnabled);
          }
        });
  }

  public Disposable bindWatchButtonVisibility(final Observable<Boolean> pShouldShow) {
    return pShouldShow
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<Boolean>() {
          @Override
          public void onNext(final Boolean pShouldShow) {
            // Showing the watch button also takes focus onto it unless it already has focus.
            if (pShouldShow) {
              mWatchButton.setVisibility(VISIBLE);
              if (!mWatchButton.hasFocus()) {
                mWatchButton.requestFocus();
              }
            } else {
              // Focus is read before hiding, because a GONE view loses focus. If the button held
              // it, requestFocus on this view sends focus through onRequestFocusInDescendants to
              // another child.
              final boolean watchFocused = mWatchButton.hasFocus();
              mWatchButton.setVisibility(GONE);
              if (watchFocused) {
                requestFocus();
              }
            }
          }
        });
  }

  public Disposable bindRecordButtonVisibility(final Observable<Boolean> pShouldShow) {
    return pShouldShow
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<Boolean>() {
          @Override
          public void onNext(final Boolean pShouldShow) {
            // Unlike the watch button, showing the record button moves focus only when the poster
            // holds it, and then to the button bar.
            if (pShouldShow) {
              mRecordButton.setVisibility(VISIBLE);
              if (mPosterView.hasFocus()) {
                mButtonBar.requestFocus();
              }
            } else {
              // Focus is read before hiding; when the record button held it, focus is handed back
              // through this view's requestFocus.
              final boolean record = mRecordButton.hasFocus();
              mRecordButton.setVisibility(GONE);
              if (record) {
                requestFocus();
              }
            }
          }
        });
  }

  public Disposable bindToggleScheduleButtonText(final Observable<String> pStringObservable) {
    return pStringObservable
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<String>() {
          @Override
          public void onNext(@NonNull final String pString) {
            // The record button's label follows the stream, for example after the airing's
            // schedule state changes.
            mRecordButton.setText(pString);
          }
        });
  }

  public void updateAiringOptionsBarView(@NonNull final GuideAiringDetailsOptionsViewData pViewData) {
    // Disabled data hides the options bar. Enabled data only updates its offsets and leaves the
    // visibility as it is.
    if(!pViewData.getOptionsEnabled()) {
      mAiringOptionsBar.setVisibility(GONE);
    } else {
      mAiringOptionsBar.updateView(pViewData.getOffsets());
    }
  }

  public void setPlotDetailsClickListener(final View.OnClickListener pOnClickListener) {
    mDescriptionView.getButton().setOnClickListener(pOnClickListener);
  }

  public void setResolveConflictClickListener(final View.OnClickListener pOnClickListener) {
    mResolveConflict.setOnClickListener(pOnClickListener);
  }

  /**
   * The parameter shares the field's name, so this. is needed to assign the field. Passing null
   * turns off segment callbacks.
   */
  public void setScheduleOptionSelectListener(@Nullable Consumer<ScheduleOption> mScheduleOptionSelectListener) {
    this.mScheduleOptionSelectListener = mScheduleOptionSelectListener;
  }

  public void setDispatchKeyDelegate(@Nullable final DispatchKeyDelegate pKeyDelegate) {
    this.mKeyDelegate = pKeyDelegate;
  }

  /**
   * True only when this view holds focus and the watch button is its direct focused child.
   */
  public boolean isWatchFocused() { return this.hasFocus() && this.getFocusedChild() == mWatchButton; }

  /**
   * The ids must match the option ids given to the segmented bar in init, or clicks map to null.
   */
  public enum ScheduleOption {
    SCHEDULE_OPTION_RECORD_ALL("record_all"),
    SCHEDULE_OPTION_RECORD_NEW("record_new"),
    SCHEDULE_OPTION_UNSCHEDULE("unschedule");

    private final String mOption;

    ScheduleOption(final String option) {
      this.mOption = option;
    }

    public String getOption() {
      return mOption;
    }

    /**
     * A linear scan over the constants. An unknown or null id returns null, because
     * String.equals(null) is false.
     */
    public static ScheduleOption valueForOption(final String pOption) {
      for(final ScheduleOption scheduleOption : ScheduleOption.values()) {
        if(scheduleOption.getOption().equals(pOption)) {
          return scheduleOption;
        }
      }
      return null;
    }
  }

  @Override
  public boolean dispatchKeyEvent(final KeyEvent pEvent) {
    // The delegate sees every key event first. Only events it does not consume reach the normal
    // dispatch to children.
    if (mKeyDelegate != null && mKeyDelegate.dispatchKeyEvent(pEvent)) {
      return true;
    }
    return super.dispatchKeyEvent(pEvent);
  }
}
