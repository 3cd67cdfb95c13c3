/*
 * Builds the playback settings section: a surround sound passthrough row and, only on HDMI product
 * variants, a PCM volume mode row. Each row shows its current value as end label text. Clicking a
 * row opens a SelectItemDialog preselected on that value, then maps the picked item back to an
 * enum constant and passes it to the matching ViewData action. onBindSection refreshes the labels
 * and, unless bindings are kept, replaces the subscriptions that onUnbind disposes. Focus moves
 * between rows through ChildFocusHelper first.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import static com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog.createGenericItem;
import static com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog.createItemList;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog;
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog.GenericSelectableItem;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction2;
import com.raltania.tablo.viewmodel.common.player.PlayerPreferences;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.PlaybackSection;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import kotlin.Unit;

public final class PlaybackSectionView extends SectionView<PlaybackSection> {

    private ChildFocusHelper mChildFocusHelper;

    private ModalButtonRowView mSurroundSoundPassthroughRow;
    /**
     * Stays null unless the variant is an HDMI product. onBindSection and setupBindings repeat
     * that variant check before touching this row.
     */
    private ModalButtonRowView mPCMVolumeModeRow;

    /**
     * The CompositeDisposable from setupBindings. It is null before the first rebuilding bind and
     * after onUnbind.
     */
    private Disposable mDisposable;
    /**
     * Replaced on each bind. The dialogs read their default selection from it at click time.
     */
    private PlaybackSection.ViewData mViewData;



    public PlaybackSectionView(Context context) { super(context); }
    public PlaybackSectionView(Context context, AttributeSet attrs) { super(context, attrs); }
    public PlaybackSectionView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public PlaybackSectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    protected void onInit() {
        mSurroundSoundPassthroughRow = addModalButtonRow(getString(R.string.settings_playback_section_surround_sound_passthrough));
        mSurroundSoundPassthroughRow.setHintMessage(getString(R.string.settings_playback_section_surround_sound_passthrough_help));
        mSurroundSoundPassthroughRow.setHasForwardModalSwitchIndicator(false);

        // The row exists only if this check passes at init. The later checks depend on the same
        // variant result, because otherwise they would reach a null row.
        if (TabloVariant.currentVariant().isHDMIProduct()) {
            mPCMVolumeModeRow = addModalButtonRow(getString(R.string.settings_playback_section_pcm_volume_mode));
            mPCMVolumeModeRow.setHintMessage(getString(R.string.settings_playback_section_pcm_volume_mode_hint));
            mPCMVolumeModeRow.setHasForwardModalSwitchIndicator(false);
        }

        mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override
            public List<? extends View> getChildren() {
                // On non-HDMI variants, mPCMVolumeModeRow is still null when this list is built,
                // so the list then holds a null entry next to the surround row.
                return ChildFocusHelper.filterStrictlyFocusable(Lists.newArrayList(
                        mSurroundSoundPassthroughRow,
                        mPCMVolumeModeRow
                ));
            }
        });
        mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
        mChildFocusHelper.setAllowSameOrientationExitNavigation(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChildFocusHelper.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mChildFocusHelper.onDetachedFromWindow();
    }

    @Override
    protected Disposable onBindSection(PlaybackSection section, boolean keepBindings) {
        mViewData = section.getViewData();

        // When keepBindings is true, the existing click bindings stay, along with the ViewData
        // actions they captured, and only the end labels below are refreshed.
        if(!keepBindings) {
            // Old subscriptions are disposed before setupBindings builds new ones, so the two sets
            // never run side by side.
            if(mDisposable != null) {
                mDisposable.dispose();
                mDisposable = null;
            }

            mDisposable = setupBindings();
        }

        // The labels come from the same mappers the dialogs use, so the row text matches the item
        // labels in the dialog.
        mSurroundSoundPassthroughRow.setEndLabelText(labelForSurroundSoundValue(mViewData.getSurroundSoundPassthroughValue()));
        if (TabloVariant.currentVariant().isHDMIProduct()) {
            mPCMVolumeModeRow.setEndLabelText(labelForPCMVolumeModeValue(mViewData.getPCMVolumeModeValue()));
        }

        return mDisposable;
    }

    @Override
    protected void onUnbind() {
        super.onUnbind();
        // The null check makes a repeated unbind do nothing.
        if(mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Maps each passthrough constant to its display string. Any constant without a case throws, so
     * a new constant also needs a case in the dialog switch and in the selection mapping.
     */
    private String labelForSurroundSoundValue(PlayerPreferences.SurroundSoundPassthrough surroundSoundPassthrough) {
        switch (surroundSoundPassthrough) {
            case DISABLED:
                return getString(R.string.settings_playback_section_surround_sound_passthrough_disabled);
            case ENABLED:
                return getString(R.string.settings_playback_section_surround_sound_passthrough_enabled);

            default:
                throw new IllegalArgumentException("Unknown SurroundSoundPassthrough value: " + surroundSoundPassthrough);
        }
    }

    /**
     * Same mapping rule for PCM volume mode: VARIABLE and FIXED have strings, and any other
     * constant throws.
     */
    private String labelForPCMVolumeModeValue(PlayerPreferences.PCMVolumeMode pcmVolumeModeType) {
        switch (pcmVolumeModeType) {
            case VARIABLE:
                return getString(R.string.settings_playback_section_pcm_volume_mode_variable);
            case FIXED:
                return getString(R.string.settings_playback_section_pcm_volume_mode_fixed);
            default:
                throw new IllegalArgumentException("Unknown PCMVolumeMode value: " + pcmVolumeModeType);
        }
    }

    /**
     * The PCM binding is added only when the row was created in onInit, under the same variant
     * check.
     */
    private Disposable setupBindings() {
        final CompositeDisposable d = new CompositeDisposable();
        d.add(bindToggleSurroundSoundPassthroughAction(mSurroundSoundPassthroughRow));
        if (TabloVariant.currentVariant().isHDMIProduct()) {
            d.add(bindTogglePCMModeAction(mPCMVolumeModeRow));
        }
        return d;
    }

    private Disposable bindToggleSurroundSoundPassthroughAction(ModalButtonRowView button) {
        // This is a two-step process. When the user clicks the "action", prompt them with
        // a dialog to pick a value.

        // After they select a value, pass that to ViewData in order to make the appropriate
        // change.

        final VMAction2<Context, PlayerPreferences.SurroundSoundPassthrough, Void> action = mViewData.getUpdateSurroundSoundPassthroughAction().getAction();

        // The update action is taken from mViewData once, when the binding is built. Both items
        // are also created once per binding, and the selection step below tells them apart by
        // reference, not by key or label.
        final GenericSelectableItem disabledItem
                = createGenericItem("disabled", labelForSurroundSoundValue(PlayerPreferences.SurroundSoundPassthrough.DISABLED));

        final GenericSelectableItem enabledItem
                = createGenericItem("enabled", labelForSurroundSoundValue(PlayerPreferences.SurroundSoundPassthrough.ENABLED));

        // The dialog size is 500 by 385 dp, converted to pixels once per binding rather than on
        // each click.
        final float width = UiUtils.convertDpToPixel(getContext(), 500);
        final float height = UiUtils.convertDpToPixel(getContext(), 385);

        // Observable.defer creates a new dialog for every click instead of one dialog shared
        // across clicks. subscribeOn keeps its creation on the main thread.
        return VMActions.bindClickAction0(
                new VMAction0<>(() -> Observable.defer(() -> new SelectItemDialog(getContext(), false)
                        .rxSelect(dialog -> {
                            // The title and message are given as literal text in the second
                            // argument, with the first left null; the PCM dialog passes a resource
                            // id in the first argument instead. Items appear with enabled first,
                            // then disabled.
                            dialog
                                    .title(null, "Surround Sound Passthrough")
                                    .message(null, "Surround Sound Passthrough allows Tablo to send Surround Sound audio directly to your TV or Receiver. <br/>" +
                                            "If you are unsure, or experience problems, select 'Off'.")
                                    .width(null, width)
                                    .height(null, height)
                                    .setItems(createItemList(enabledItem, disabledItem));

                            // The current value is read from mViewData when the dialog opens, so
                            // the preselection follows the latest bind even when the bindings were
                            // kept.
                            GenericSelectableItem defaultSelected = null;
                            switch (mViewData.getSurroundSoundPassthroughValue()) {
                                case DISABLED:
                                    defaultSelected = disabledItem;
                                    break;
                                case ENABLED:
                                    defaultSelected = enabledItem;
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unknown SurroundSoundPassthrough value: " + mViewData.getSurroundSoundPassthroughValue());
                            }

                            // The current item is both marked selected and given focus, so the
                            // remote starts on it.
                            dialog.setSelectedItem(defaultSelected);
                            dialog.requestItemFocus(defaultSelected);

                            // The configuring lambda returns Kotlin's Unit, as rxSelect's callback
                            // type requires.
                            return Unit.INSTANCE;
                        })
                        .switchMap(selectedItem -> {

                                    // The picked item is compared by identity with the two items
                                    // built above. For example, picking disabledItem sends
                                    // DISABLED, and any other object throws. switchMap drops an
                                    // earlier action stream if another selection arrives.
                                    final PlayerPreferences.SurroundSoundPassthrough selectedValue;
                                    if(selectedItem == disabledItem) {
                                        selectedValue = PlayerPreferences.SurroundSoundPassthrough.DISABLED;
                                    } else if (selectedItem == enabledItem) {
                                        selectedValue = PlayerPreferences.SurroundSoundPassthrough.ENABLED;
                                    } else {
                                        throw new IllegalArgumentException("Unknown item selected: " + selectedItem);
                                    }

                                    // The action's result stream becomes the result of the click
                                    // action.
                                    return action.execute(getContext(), selectedValue);
                                })
                )
                    .subscribeOn(AndroidSchedulers.mainThread())),
                button
        );
    }

    /**
     * Mirrors the surround sound binding for the PCM volume mode. setupBindings builds it only on
     * HDMI variants, where the row exists.
     */
    private Disposable bindTogglePCMModeAction(ModalButtonRowView button) {

        final VMAction2<Context, PlayerPreferences.PCMVolumeMode, Void> action = mViewData.getUpdatePCMVolumeModeAction().getAction();

        final GenericSelectableItem variable
                = createGenericItem("Variable", labelForPCMVolumeModeValue(PlayerPreferences.PCMVolumeMode.VARIABLE));

        final GenericSelectableItem fixed
                = createGenericItem("Fixed", labelForPCMVolumeModeValue(PlayerPreferences.PCMVolumeMode.FIXED));

        final float width = UiUtils.convertDpToPixel(getContext(), 500);
        final float height = UiUtils.convertDpToPixel(getContext(), 385);

        return VMActions.bindClickAction0(
                new VMAction0<>(() -> Observable.defer(() -> new SelectItemDialog(getContext(), false)
                        .rxSelect(dialog -> {
                            // The title is resolved here from a string resource, and the message
                            // is passed as a resource id. Items appear with variable first, then
                            // fixed.
                            dialog
                                    .title(null, getContext().getString(R.string.settings_playback_section_pcm_volume_mode))
                                    .message(R.string.settings_playback_section_pcm_volume_mode_dialog_message, null)
                                    .width(null, width)
                                    .height(null, height)
                                    .setItems(createItemList(variable, fixed));

                            // The default selection is read from mViewData at click time. A
                            // constant other than VARIABLE or FIXED throws before the dialog
                            // opens.
                            GenericSelectableItem defaultSelected = null;
                            switch (mViewData.getPCMVolumeModeValue()) {
                                case VARIABLE:
                                    defaultSelected = variable;
                                    break;
                                case FIXED:
                                    defaultSelected = fixed;
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unknown PCM Volume Mode value: " + mViewData.getPCMVolumeModeValue());
                            }

                            dialog.setSelectedItem(defaultSelected);
                            dialog.requestItemFocus(defaultSelected);

                            return Unit.INSTANCE;
                        })
                        .switchMap(selectedItem -> {

                                    final PlayerPreferences.PCMVolumeMode selectedValue;
                                    // Identity comparison against the two items built for this
                                    // binding. Picking fixed, for example, sends FIXED to the
                                    // action.
                                    if(selectedItem == variable) {
                                        selectedValue = PlayerPreferences.PCMVolumeMode.VARIABLE;
                                    } else if (selectedItem == fixed) {
                                        selectedValue = PlayerPreferences.PCMVolumeMode.FIXED;
                                    } else {
                                        throw new IllegalArgumentException("Unknown item selected: " + selectedItem);
                                    }

                                    return action.execute(getContext(), selectedValue);
                                })
                )
                    .subscribeOn(AndroidSchedulers.mainThread())),
                button
        );
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The helper places focus first, and the default search runs only if it returns false.
        if(mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // A null from the helper means it found no row in that direction, so the normal View
        // search is used.
        final View delegateResult = mChildFocusHelper.focusSearch(focused, direction);
        if(delegateResult != null) {
            return delegateResult;
        }
        return super.focusSearch(focused, direction);
    }
}
