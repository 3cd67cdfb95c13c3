/*
 * Runs the channel scan screen's content by building a ChannelScanFragmentView, feeding it the
 * view model's Scanning or Ready state, and wiring the view's toggle, rescan and commit controls
 * to the view model's actions. The bindings are created in onStart and disposed together in onStop
 * through one CompositeDisposable. The back-confirmation flow also adds to that
 * CompositeDisposable, so it relies on the fragment being started. The view hands back key presses
 * here. When the top back-stack key is an EditChannelKey, the screen leaves at once if nothing
 * changed, or else asks through a dialog. A rescan on an Alticast device with active tuners first
 * asks whether to shut those tuners down.
 */
package com.raltania.tablo.leanback.ui.channelscan;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.common.LeanbackFragment;
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.leanback.ui.navigation.NavUtil;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings.EditChannelKey;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;
import com.raltania.tablo.ui.extensions.VMActionExtensionsKt;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.channelscan.ChannelScanVM;
import com.raltania.tablo.viewmodel.channelscan.ChannelViewData;
import com.zhuinden.simplestack.Backstack;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Function;

import java.util.List;

import javax.inject.Inject;

import kotlin.Unit;

public final class ChannelScanContentFragmentLeanback extends LeanbackFragment {

  /**
   * Read by shouldScanOnStart. The string differs from the key used by
   * ChannelScanFragmentLeanback, so each fragment reads only its own arguments.
   */
  private static final String ARGS_KEY_SCAN_ON_START =
      "ChannelScanContentFragmentLeanback.ARGS_KEY_SCAN_ON_START";

  /**
   * Created in onCreateView. The bindings and dialogs use it without null checks, so they must run
   * only while the view exists.
   */
  @Nullable private ChannelScanFragmentView mView;
  /**
   * Obtained in onCreate. Every binding reads its state and actions from this instance.
   */
  @Nullable private ChannelScanVM mViewModel;
  /**
   * Holds the subscriptions for the current start-to-stop period. It is null before onStart and
   * after onStop.
   */
  @Nullable private CompositeDisposable mDisposable;
  /**
   * Filled in by LeanbackInjection in onCreate. It is used to test whether the screen is modal and
   * to navigate back.
   */
  @Inject Backstack mBackstack;

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    // Injection runs first, so mBackstack is already set when isModal is called later in the
    // lifecycle.
    LeanbackInjection.get().inject(this);
    super.onCreate(savedInstanceState);
    mViewModel = TabloViewModelProviders.of(this).get(ChannelScanVM.class);
    // A scan starts only on first creation. When the fragment is recreated, savedInstanceState is
    // non-null and the requested scan is not repeated. Errors are swallowed by onErrorComplete.
    // The subscription is not kept, so onStop does not cancel it.
    if (savedInstanceState == null && shouldScanOnStart()) {
      mViewModel.getRescanAction().execute().onErrorComplete().subscribeWith(new defaultSafeDisposableObserver<>());
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    mView = new ChannelScanFragmentView(inflater.getContext());
    // Modal here means the top back-stack key is an EditChannelKey, as tested in isModal.
    mView.setIsModal(isModal());
    // The scanning layout is set up front because bindViewState only delivers the first state once
    // onStart runs.
    if (shouldScanOnStart()) {
      mView.setState(ChannelScanFragmentView.State.SCANNING);
    }
    mView.setDispatchKeyDelegate(new DispatchKeyDelegate() {
      @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key is consumed. Other keys return false so the view handles them
        // normally. A back press is consumed in every case, and showBackConfirmationDialog decides
        // what follows.
        if (!KeyEventUtil.isBack(event, 0)) {
          return false;
        }
        showBackConfirmationDialog(mView.getContext());
        return true;
      }
    });
    return mView;
  }

  @Override public void onStart() {
    super.onStart();
    final View view = getView();
    // With no view there is nothing to bind, and mDisposable stays null.
    if (view == null) { return; }
    mDisposable = setupBindings(view.getContext());
  }

  @Override public void onStop() {
    super.onStop();
    // Disposing stops every binding, including any back-confirmation dialog flow added by
    // showBackConfirmationDialog. Clearing the field lets the next onStart build a fresh set.
    if (mDisposable != null) {
      mDisposable.dispose();
      mDisposable = null;
    }
  }

  /**
   * Collects the five bindings in one CompositeDisposable so that onStop can cancel them together.
   */
  @NonNull private CompositeDisposable setupBindings(Context context) {
    final CompositeDisposable disposable = new CompositeDisposable();
    disposable.add(bindChannelList());
    disposable.add(bindViewState());
    disposable.add(bindToggleChannelAction());
    disposable.add(bindRescanAction(context));
    disposable.add(bindCommitChannelsAction());
    return disposable;
  }

  /**
   * Pushes the channel list and scan progress of both Scanning and Ready states to the view, and
   * the filter drops every other state. A missing progress value is shown as 0. An upstream error
   * ends the stream quietly instead of reaching the observer.
   */
  @NonNull private Disposable bindChannelList() {
    return mViewModel.getState()
        .filter(state -> state instanceof ChannelScanVM.State.Scanning ||
            state instanceof ChannelScanVM.State.Ready)
        .map(state -> state instanceof ChannelScanVM.State.Scanning
            ? ((ChannelScanVM.State.Scanning) state).getViewData()
            : ((ChannelScanVM.State.Ready) state).getViewData())
        .onErrorComplete()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<ChannelScanVM.ViewData>() {
          @Override public void onNext(ChannelScanVM.ViewData channelListViewData) {
            final List<ChannelViewData> channels = channelListViewData.getUserMutableChannelList();
            mView.setChannels(channels);
            mView.setScanProgress(channelListViewData.getScanProgress().or(0f));
          }
        });
  }

  /**
   * Maps Scanning to the SCANNING layout and Ready to EDITING. distinctUntilChanged keeps
   * successive Scanning states from setting the same layout again, so the view only hears about
   * real switches.
   */
  @NonNull private Disposable bindViewState() {
    return mViewModel.getState()
        .filter(state -> state instanceof ChannelScanVM.State.Scanning ||
            state instanceof ChannelScanVM.State.Ready)
        .map(state -> state instanceof ChannelScanVM.State.Scanning
            ? ChannelScanFragmentView.State.SCANNING
            : ChannelScanFragmentView.State.EDITING)
        .distinctUntilChanged()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(new safeDisposableObserver<ChannelScanFragmentView.State>() {
          @Override public void onNext(ChannelScanFragmentView.State state) {
            mView.setState(state);
          }
        });
  }

  /**
   * The view decides when a channel is toggled and calls the BiFunction with that channel's path.
   * Each toggle runs as its own subscription, and its errors are swallowed.
   */
  @NonNull private Disposable bindToggleChannelAction() {
    final VMAction1<ObjectPath, Void> toggleChannelAction = mViewModel.getToggleChannelSelectedAction();
    return mView.bindToggleChannelAction(toggleChannelAction, new BiFunction<ObjectPath, VMAction1<ObjectPath, Void>, Disposable>() {
      @Override public Disposable apply(ObjectPath path, VMAction1<ObjectPath, Void> action) {
        return action.execute(path).onErrorComplete().subscribeWith(new defaultSafeDisposableObserver<>());
      }
    });
  }

  /**
   * Confirmation is needed only when the state is Scanning or Ready, the device type is Alticast
   * and at least one tuner is active. For example, 2 active tuners on an Alticast device gives
   * true, while 2 on another device type, or 0 on any device, gives false.
   */
  @NonNull private Disposable bindRescanAction(Context context) {
    final VMAction0 rescanAction = mViewModel.getRescanAction();
    final Observable<Boolean> needsConfirmationObservable = mViewModel.getState()
        .map(state -> {
          if (state instanceof ChannelScanVM.State.Scanning) {
            final ChannelScanVM.ViewData viewData = ((ChannelScanVM.State.Scanning) state).getViewData();
            final boolean isAlticast = viewData.getTabloType().isAlticastDevice();
            return viewData.getActiveTunerCount() > 0 && isAlticast;
          } else if (state instanceof ChannelScanVM.State.Ready) {
            final ChannelScanVM.ViewData viewData = ((ChannelScanVM.State.Ready) state).getViewData();
            final boolean isAlticast = viewData.getTabloType().isAlticastDevice();
            return viewData.getActiveTunerCount() > 0 && isAlticast;
          } else {
            return false;
          }
        });
    // Wraps the rescan in a new action. take(1) reads only the current confirmation need, then
    // either runs the view model's rescan directly or first shows the tuner dialog. Choosing
    // Cancel, or a dialog failure, yields an empty result, so no scan starts.
    return mView.bindRescanAction(
        new VMAction0<>(() -> needsConfirmationObservable
            .take(1L)
            .switchMap(needsConfirmation -> {
              if (!needsConfirmation) {
                return rescanAction.execute();
              } else {
                return showKillRecordingsConfirmation(context)
                    .flatMapObservable(shouldProceed -> {
                      if (shouldProceed) {
                        return rescanAction.execute();
                      } else {
                        return Observable.empty();
                      }
                    });
              }
            })),
        VMActionExtensionsKt.defaultExecutor());
  }

  /**
   * Commits the user's channel selection when the view asks. On completion a modal screen leaves
   * itself by going back. onErrorComplete turns a failed commit into completion as well.
   */
  @NonNull private Disposable bindCommitChannelsAction() {
    final VMAction0<Void> commitChannelsAction = mViewModel.getCommitSelectedChannelsAction();
    return mView.bindCommitChannelsAction(commitChannelsAction, new Function<VMAction0<Void>, Disposable>() {
      @Override public Disposable apply(VMAction0<Void> action) {
        return action.execute()
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new safeDisposableObserver<Void>() {
              @Override public void onComplete() {
                if (isModal()) {
                  mBackstack.goBack();
                }
              }
            });
      }
    });
  }

  /**
   * This one test decides the modal layout, whether a finished commit navigates back, and whether
   * back presses lead anywhere.
   */
  private boolean isModal() {
    return mBackstack.top() instanceof EditChannelKey;
  }

  /**
   * Missing arguments and a missing key both give false.
   */
  private boolean shouldScanOnStart() {
    final Bundle args = getArguments();
    if (args != null) {
      return args.getBoolean(ARGS_KEY_SCAN_ON_START, /* defaultValue */false);
    } else {
      return false;
    }
  }

  /**
   * Does nothing unless the screen is modal. Otherwise it reads once whether the user changed
   * anything. With no changes it navigates back at once. With changes it shows the
   * scan-in-progress dialog while a scan is running, and the save-or-discard dialog otherwise.
   */
  private void showBackConfirmationDialog(Context context) {
    if (!isModal()) { return; }

    final Disposable consumeBackDisposable = mViewModel.subscribeUserHasMadeChanges()
        .take(1L)
        .switchMapCompletable(hasMadeChanges -> {
          if (!hasMadeChanges) {
            // If the user hasn't made any changes to the channels list, proceed to go back
            // without confirming with the user that they'd like to exit.
            return NavUtil.goBack(mBackstack);
          } else {
            // The state is also read just once, so the dialog shown matches the moment back was
            // pressed.
            return mViewModel.getState()
                .take(1)
                .switchMapCompletable(vmState -> {
                  if (vmState instanceof ChannelScanVM.State.Scanning) {
                    return showScanningDismissConfirmationDialog(context);
                  } else {
                    return showDismissConfirmationDialog(context);
                  }
                });
          }
        })
        .subscribeWith(new defaultSafeDisposableCompletableObserver());
    // Added to the start-to-stop set so onStop cancels an open dialog flow. mDisposable is null
    // outside onStart to onStop, so this may only run while the fragment is started.
    mDisposable.add(consumeBackDisposable);
  }

  /**
   * Offers three choices. Discard goes back without saving. Save and Exit runs the commit, waits
   * for it to finish, then goes back. Cancel has initial focus and does nothing.
   */
  private Completable showDismissConfirmationDialog(
      Context context) {
    final SelectItemDialog.GenericSelectableItem discardChangesItem =
        SelectItemDialog.createGenericItem("item_discard", "Discard Changes");
    final SelectItemDialog.GenericSelectableItem saveAndExitItem =
        SelectItemDialog.createGenericItem("item_save", "Save and Exit");
    final SelectItemDialog.GenericSelectableItem cancelItem =
        SelectItemDialog.createGenericItem("item_cancel", "Cancel");

    // Sizes are given in dp and converted to pixels for the current display density.
    float maxHeightPx = UiUtils.convertDpToPixel(context, 385);
    float maxWidthPx = UiUtils.convertDpToPixel(context, 500);

    return new SelectItemDialog(mView.getContext(), false)
        .rxSelect(dialog -> {
          dialog.title(null, "Scan Not Saved")
              .message(null, "Your <strong>channel scan</strong> has <strong>not been saved</strong>. <br/>All channel lineup changes, including broadcast stream configuration data which can affect reception, will be discarded.")
              .width(null, maxWidthPx)
              .height(null, maxHeightPx)
              .setItems(SelectItemDialog.createItemList(discardChangesItem, saveAndExitItem, cancelItem));

          dialog.requestItemFocus(cancelItem);
          return Unit.INSTANCE;
        })
        .cast(SelectItemDialog.GenericSelectableItem.class)
        .take(1L)
        .switchMapCompletable(selectableItem -> {
          // Only the first selection counts. The chosen item is matched with equals against the
          // instances created above.
          if (selectableItem.equals(discardChangesItem)) {
            return NavUtil.goBack(mBackstack);
          } else if (selectableItem.equals(saveAndExitItem)) {
            // ignoreElements drops the commit's emitted values, so only its completion triggers
            // back navigation. A commit error ends the chain before navigating.
            return mViewModel.getCommitSelectedChannelsAction()
                .execute()
                .ignoreElements()
                .andThen(NavUtil.goBack(mBackstack));
          } else {
            return Completable.complete();
          }
        });
  }

  /**
   * Shown while a scan is running. Stop Scan navigates back. Allow Scan to Finish is focused by
   * default, keeps the screen open and does nothing further.
   */
  private Completable showScanningDismissConfirmationDialog(
      Context context) {
    final SelectItemDialog.GenericSelectableItem stopScanItem =
        SelectItemDialog.createGenericItem("item_stop_scan", "Stop Scan");
    final SelectItemDialog.GenericSelectableItem allowScanToFinishItem =
        SelectItemDialog.createGenericItem("item_allow_finish", "Allow Scan to Finish");

    float maxHeightPx = UiUtils.convertDpToPixel(context, 285);
    float maxWidthPx = UiUtils.convertDpToPixel(context, 500);
    return new SelectItemDialog(mView.getContext(), false)
        .rxSelect(dialog -> {
          dialog.title(null, "Scan In Progress")
              .message(null, "Your <strong>channel scan</strong> is still in progress.")
              .width(null, maxWidthPx)
              .height(null, maxHeightPx)
              .setItems(SelectItemDialog.createItemList(stopScanItem, allowScanToFinishItem));
          dialog.requestItemFocus(allowScanToFinishItem);
          return Unit.INSTANCE;
        })
        .cast(SelectItemDialog.GenericSelectableItem.class)
        .take(1L)
        .switchMapCompletable(selectableItem -> {
          if (selectableItem.equals(stopScanItem)) {
            return NavUtil.goBack(mBackstack);
          } else {
            return Completable.complete();
          }
        });
  }

  /**
   * Emits true only when Proceed with Scan is picked. Cancel, a dialog that closes without a
   * choice, or any error all emit false. defer builds a new dialog for each subscription, and
   * subscribeOn makes that construction run on the main thread.
   */
  private Single<Boolean> showKillRecordingsConfirmation(
      Context context) {
    final SelectItemDialog.GenericSelectableItem proceedWithScanItem =
        SelectItemDialog.createGenericItem("item_proceed_with_scan", "Proceed with Scan");
    final SelectItemDialog.GenericSelectableItem cancelScanItem =
        SelectItemDialog.createGenericItem("item_cancel_scan", "Cancel");

    float maxHeightPx = UiUtils.convertDpToPixel(context, 300);
    float maxWidthPx = UiUtils.convertDpToPixel(context, 500);

    return Single.defer(() ->
        new SelectItemDialog(mView.getContext(), false)
            .rxSelect(dialog -> {
              dialog.title(null, "Shutdown active Tuners?")
                  .message(null, "Starting a channel scan will shutdown your active Tuners. <br/>Do you wish to proceed?")
                  .width(null, maxWidthPx)
                  .height(null, maxHeightPx)
                  .setItems(SelectItemDialog.createItemList(proceedWithScanItem, cancelScanItem));
              dialog.requestItemFocus(cancelScanItem);
              return Unit.INSTANCE;
            })
            .cast(SelectItemDialog.GenericSelectableItem.class)
            .firstOrError()
            .map(selectableItem -> selectableItem.equals(proceedWithScanItem))
            .onErrorReturnItem(false))
        .subscribeOn(AndroidSchedulers.mainThread());
  }

  /**
   * The Bundle carries only the scan-on-start flag, which shouldScanOnStart reads back.
   */
  public static Bundle createArguments(boolean scanOnStart) {
    final Bundle fragmentArgs = new Bundle();
    fragmentArgs.putBoolean(ARGS_KEY_SCAN_ON_START, scanOnStart);
    return fragmentArgs;
  }

  /**
   * Same as create(false), so the screen opens without starting a scan.
   */
  public static ChannelScanContentFragmentLeanback create() {
    return create(false);
  }

  public static ChannelScanContentFragmentLeanback create(boolean scanOnStart) {
    final ChannelScanContentFragmentLeanback fragment = new ChannelScanContentFragmentLeanback();
    fragment.setArguments(createArguments(scanOnStart));
    return fragment;
  }
}
