/*
 * Lays out one SegmentedButton per Option in a horizontal row with equal weight, rounding only the
 * outer corners, and keeps a map from each Option to its button. setOptions rebuilds the row and
 * tries to restore the focused position and the checked option by id. A click first runs any
 * VMAction bound to that option through SegmentedBindStrategy, then the OnOptionClickListener; the
 * bound action's enabled stream drives that button, while its executing stream drives the whole
 * group, which forwards executing to its children and swallows click keys while it's set. Focus
 * search and descendant focus requests go to ChildFocusHelper first and fall back to LinearLayout.
 */
package com.raltania.tablo.leanback.ui.widgets.segmented;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.collect.Maps;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.rx.action.BindStrategy;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.viewmodel.action.VMAction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class SegmentedButtonGroup extends LinearLayout implements ExecutingStateView {
    /**
     * Null when nothing is checked; survives setOptions and is looked up again by id.
     */
    private Option mCheckedOption;
    private ChildFocusHelper mChildFocusHelper;
    private boolean mFocusSearchViaSuperEnabled;
    /**
     * Set by setIsExecuting and read by onButtonKey to block click keys.
     */
    private boolean mIsExecuting;
    private OnOptionClickListener mOnOptionClickListener;
    /**
     * Last list given to setOptions, compared by content to skip rebuilding an equal list.
     */
    private List<Option> mOptions;
    /**
     * HashMap keyed by Option equality on id and label, so iteration order isn't display order; if
     * two options are equal, the later button replaces the earlier one here although both are
     * added as views.
     */
    private Map<Option, SegmentedButton> mButtonsForOptions = null;
    private final SegmentedBindStrategy mBindStrategy = new SegmentedBindStrategy(this);

    public interface OnOptionClickListener {
        void onOptionClicked(Option option);
    }

    public SegmentedButtonGroup(Context context) {
        super(context);
        this.mFocusSearchViaSuperEnabled = true;
        initialize();
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mFocusSearchViaSuperEnabled = true;
        initialize();
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mFocusSearchViaSuperEnabled = true;
        initialize();
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mFocusSearchViaSuperEnabled = true;
        initialize();
    }

    private void initialize() {
        this.mChildFocusHelper = new ChildFocusHelper(this, new ChildFocusHelper.Delegate() {
            @Override // com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper.Delegate
            public List<View> getChildren() {
                // Focusable children are collected on every call, so buttons rebuilt by setOptions
                // are always seen.
                return ChildFocusHelper.getAllFocusableChildren(SegmentedButtonGroup.this);
            }
        });
        this.mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.HORIZONTAL);
        setOrientation(HORIZONTAL);
        this.mButtonsForOptions = Maps.newHashMap();
    }

    public <Action extends VMAction<R>, R> Disposable bindOptionClick(Option option, Action action, Function<Action, Disposable> executeAction) {
        // Uses the button mapped to option at call time, so the option must already be in the
        // list; the click binding is then stored by Option in mBindStrategy, while enabled state
        // follows this particular button.
        return VMActions.bind(action, this.mButtonsForOptions.get(option), this.mBindStrategy, executeAction);
    }

    public boolean isFocusSearchViaSuperEnabled() {
        return this.mFocusSearchViaSuperEnabled;
    }

    public void setFocusSearchViaSuperEnabled(boolean focusSearchViaSuperEnabled) {
        this.mFocusSearchViaSuperEnabled = focusSearchViaSuperEnabled;
    }

    public OnOptionClickListener getOnOptionClickListener() {
        return this.mOnOptionClickListener;
    }

    public void setOnOptionClickListener(OnOptionClickListener onOptionClickListener) {
        this.mOnOptionClickListener = onOptionClickListener;
    }

    public void setOptions(List<Option> options) {
        // List.equals compares element by element with Option.equals, so a new list with the same
        // ids and labels leaves the row untouched.
        if (this.mOptions == null || !this.mOptions.equals(options)) {
            this.mOptions = options;
            // Checked option and focused index are captured before removeAllViews, which discards
            // the old buttons and their state.
            Option checkedOption = this.mCheckedOption;
            int focusedChildIndex = getFocusedChildIndex();
            removeAllViews();
            this.mButtonsForOptions.clear();
            int numOptions = options.size();
            for (int i = 0; i < numOptions; i++) {
                Option option = options.get(i);
                final SegmentedButton buttonView = createViewForOption(i, option);
                // Corners by position: with three options, index 0 is LEFT_ROUNDED, 1 NOT_ROUNDED
                // and 2 RIGHT_ROUNDED; a single option is BOTH_ROUNDED.
                SegmentedButton.CornerConfig cornerConfig = SegmentedButton.CornerConfig.NOT_ROUNDED;
                if (numOptions == 1) {
                    cornerConfig = SegmentedButton.CornerConfig.BOTH_ROUNDED;
                } else if (i == 0) {
                    cornerConfig = SegmentedButton.CornerConfig.LEFT_ROUNDED;
                } else if (i == numOptions - 1) {
                    cornerConfig = SegmentedButton.CornerConfig.RIGHT_ROUNDED;
                }
                buttonView.setCornerConfig(cornerConfig);
                this.mButtonsForOptions.put(option, buttonView);
                addView(buttonView);
                // addView gave the button the group's default params, which subclass
                // LinearLayout.LayoutParams, so the cast holds; weight 1 splits free width
                // equally.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonView.getLayoutParams();
                layoutParams.weight = 1.0f;
            }
            if (numOptions > 0) {
                // Example: focus was on index 4 and the new list has 3 options, so focus moves to
                // index 2.
                if (hasFocus() && focusedChildIndex != -1) {
                    // The old index may be past the new child count if the list shrank, in which
                    // case focus goes to the last child.
                    getChildAt(Math.min(focusedChildIndex, numOptions - 1)).requestFocus();
                }
                // New buttons start unchecked, so the old checked state is reapplied here; the
                // Option stored is the new list's instance with the same id, whose label may
                // differ.
                if (checkedOption != null) {
                    // Re-checks by id; the selection is cleared if the new list no longer
                    // contains that id.
                    try {
                        setCheckedOptionId(checkedOption.getId());
                    } catch (IndexOutOfBoundsException e) {
                        clearCheckedOption();
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when no child has focus.
     */
    private int getFocusedChildIndex() {
        View focusedChild = getFocusedChild();
        if (focusedChild == null) {
            return -1;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) == focusedChild) {
                return i;
            }
        }
        return -1;
    }

    @Override // android.widget.LinearLayout
    public void setShowDividers(int showDividers) {
        // Any mode other than SHOW_DIVIDER_NONE throws, so dividers can't be turned on.
        if (showDividers != SHOW_DIVIDER_NONE) {
            throw new NoSuchMethodError("SegmentedButtonView does not support dividers.");
        }
        super.setShowDividers(showDividers);
    }

    @Override // android.widget.LinearLayout
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Each generateLayoutParams variant wraps LinearLayout's result in the group's own
        // LayoutParams, which checkLayoutParams requires.
        LinearLayout.LayoutParams lp = super.generateLayoutParams(attrs);
        return new LayoutParams(lp);
    }

    @Override // android.widget.LinearLayout, android.view.ViewGroup
    protected LayoutParams generateDefaultLayoutParams() {
        LinearLayout.LayoutParams lp = super.generateDefaultLayoutParams();
        return new LayoutParams(lp);
    }

    @Override // android.view.ViewGroup
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        LinearLayout.LayoutParams lp = super.generateLayoutParams(p);
        return new LayoutParams(lp);
    }

    @Override // android.view.ViewGroup
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // A child added with other params fails this check, and ViewGroup then converts them
        // through generateLayoutParams.
        return p instanceof LayoutParams;
    }

    @Override // android.view.View
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The helper attaches after the superclass and detaches before it, mirroring each other.
        this.mChildFocusHelper.onAttachedToWindow();
    }

    @Override // android.view.ViewGroup, android.view.View
    protected void onDetachedFromWindow() {
        this.mChildFocusHelper.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override // android.view.ViewGroup, android.view.View
    public View focusSearch(View focused, int direction) {
        // The helper's choice wins; when it returns null, LinearLayout's default search decides.
        View nextFocus = this.mChildFocusHelper.focusSearch(focused, direction);
        if (nextFocus != null) {
            return nextFocus;
        }
        return super.focusSearch(focused, direction);
    }

    @Override // android.view.ViewGroup, android.view.View
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // If the helper places focus the request ends here; otherwise the default descendant
        // search runs.
        if (this.mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override // com.raltania.tablo.ui.rx.ExecutingStateView
    public void setIsExecuting(boolean executing) {
        // Fed by the executing stream of every bound action, so the last emission wins; the flag
        // drives onButtonKey and each ExecutingStateView child.
        this.mIsExecuting = executing;
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof ExecutingStateView) {
                ((ExecutingStateView) childView).setIsExecuting(executing);
            }
        }
    }

    @Override // android.view.View
    public void setEnabled(boolean enabled) {
        // Pushes the state to every child, overriding per-button enabled states set by bindings
        // until their next emission.
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            childView.setEnabled(enabled);
        }
    }

    /**
     * Wraps onCreateViewForOption, which subclasses override to customise the view, and attaches
     * the option plus listeners that capture this button and option.
     */
    protected SegmentedButton createViewForOption(int index, final Option option) {
        final SegmentedButton button = onCreateViewForOption(index, option);
        button.setOption(option);
        button.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                SegmentedButtonGroup.this.onButtonClicked(button, option);
            }
        });
        button.setOnKeyListener(new View.OnKeyListener() {
            @Override // android.view.View.OnKeyListener
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return SegmentedButtonGroup.this.onButtonKey(button, option, keyCode, event);
            }
        });
        return button;
    }

    protected SegmentedButton onCreateViewForOption(int index, Option option) {
        // Built with the code-only constructor, so it gets the default centered alignment and body
        // text size.
        SegmentedButton segmentedButton = new SegmentedButton(getContext());
        segmentedButton.setText(option.getLabel());
        return segmentedButton;
    }

    public void clearCheckedOption() {
        for (Map.Entry<Option, SegmentedButton> entry : this.mButtonsForOptions.entrySet()) {
            SegmentedButton button = entry.getValue();
            button.setChecked(false);
        }
        this.mCheckedOption = null;
    }

    public void setCheckedOptionId(String optionId) {
        if (optionId == null) {
            // A null id clears the selection instead of failing.
            setCheckedOption(null);
        } else {
            // An unknown id throws IndexOutOfBoundsException from getOptionForId, which setOptions
            // catches to clear the selection.
            setCheckedOption(getOptionForId(optionId));
        }
    }

    public void setCheckedOption(Option newCheckedOption) {
        if (newCheckedOption == null) {
            clearCheckedOption();
            return;
        }
        Set<Option> options = this.mButtonsForOptions.keySet();
        // The option must equal a current key on both id and label, or this throws.
        if (!options.contains(newCheckedOption)) {
            throw new IllegalArgumentException("Unknown option: " + newCheckedOption);
        }
        for (Map.Entry<Option, SegmentedButton> entry : this.mButtonsForOptions.entrySet()) {
            Option option = entry.getKey();
            SegmentedButton button = entry.getValue();
            // Buttons are checked by id alone, so if two options share an id, both show as
            // checked.
            button.setChecked(option.getId().equals(newCheckedOption.getId()));
        }
        this.mCheckedOption = newCheckedOption;
    }

    public Option getOptionForId(String id) {
        Set<Option> options = this.mButtonsForOptions.keySet();
        for (Option option : options) {
            // Linear scan over the map's keys; with duplicate ids the first match in hash order is
            // returned.
            if (option.getId().equals(id)) {
                return option;
            }
        }
        throw new IndexOutOfBoundsException("Unknown ID: " + id);
    }

    public Option getCheckedOption() {
        return this.mCheckedOption;
    }

    private void onButtonClicked(SegmentedButton segmentedButton, Option option) {
        // Clicking doesn't change the checked option; the bound action runs first, then the
        // listener, and callers check an option through setCheckedOption.
        this.mBindStrategy.onOptionClicked(option);
        OnOptionClickListener onOptionClickListener = this.mOnOptionClickListener;
        if (onOptionClickListener != null) {
            onOptionClickListener.onOptionClicked(option);
        }
    }

    // Swallows click keys while an action is executing.
    private boolean onButtonKey(SegmentedButton segmentedButton, Option option, int keyCode, KeyEvent event) {
        // Returning true consumes the key before the button's onKeyDown and onKeyUp, so neither
        // the pressed look nor a click happens; other keys, and every key when idle, pass through.
        return this.mIsExecuting && KeyEventUtil.isClick(keyCode);
    }

    /**
     * Value type: equality and hash use both id and label, while checking and id lookup compare
     * the id alone.
     */
    public static final class Option {
        private final String mId;
        private final String mLabel;

        public Option(String id, String label) {
            this.mId = id;
            this.mLabel = label;
        }

        public String getId() {
            return this.mId;
        }

        public String getLabel() {
            return this.mLabel;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Option)) {
                return false;
            }
            Option option = (Option) o;
            return this.mId.equals(option.mId) && this.mLabel.equals(option.mLabel);
        }

        public int hashCode() {
            // Standard 31-multiplier hash over id then label, with null fields contributing 0.
            int hash = (0 * 31) + (this.mId != null ? this.mId.hashCode() : 0);
            return (hash * 31) + (this.mLabel != null ? this.mLabel.hashCode() : 0);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Produces text like Option(id: 'a', label: 'A').
            sb.append("Option(id: '");
            sb.append(this.mId);
            sb.append("', label: '");
            sb.append(this.mLabel);
            sb.append("')");
            return sb.toString();
        }
    }

    /**
     * Adds nothing to LinearLayout's params; its type alone marks params produced by this group.
     */
    public static final class LayoutParams extends LinearLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            init();
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            init();
        }

        public LayoutParams(int width, int height, float weight) {
            super(width, height, weight);
            init();
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
            init();
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
            init();
        }

        public LayoutParams(LinearLayout.LayoutParams source) {
            super(source);
            init();
        }

        private void init() {
        }
    }

    /**
     * Keeps one click listener per Option, added by onBind and removed by onUnBind; binding the
     * same option again replaces its listener.
     */
    private static class SegmentedBindStrategy extends BindStrategy<View> {
        private final SegmentedButtonGroup mParent;
        private final Map<Option, View.OnClickListener> mBindings = Maps.newHashMap();

        public SegmentedBindStrategy(SegmentedButtonGroup parent) {
            this.mParent = parent;
        }

        private void onOptionClicked(Option option) {
            // Options without a binding do nothing; the listener receives a null view.
            View.OnClickListener clickListener = this.mBindings.get(option);
            if (clickListener != null) {
                clickListener.onClick(null);
            }
        }

        @Override // com.raltania.tablo.ui.rx.action.BindStrategy
        protected <Action extends VMAction<R>, R> Disposable onBind(final Action action, View target, final Function<Action, Disposable> executeAction) {
            CompositeDisposable bindings = new CompositeDisposable();
            SegmentedButton button = (SegmentedButton) target;
            Option option = button.getOption();
            this.mBindings.put(option, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    try {
                        executeAction.apply(action);
                    } catch (Throwable t) {
                        // Errors from running the action are logged and not passed up to the click
                        // dispatch.
                        Timber.e(t, "onBind() error");
                    }
                }
            });
            bindEnabledState(bindings, action, target);
            // Executing is bound to the parent group, not the button, so while any bound action
            // executes every segment shows it and click keys are swallowed.
            bindExecutingState(bindings, action, this.mParent);
            return bindings;
        }

        @Override // com.raltania.tablo.ui.rx.action.BindStrategy
        protected void onUnBind(View target) {
            SegmentedButton button = (SegmentedButton) target;
            Option option = button.getOption();
            this.mBindings.remove(option);
        }

        private <Action extends VMAction<R>, R> void bindEnabledState(CompositeDisposable bindings, Action action, final View target) {
            // Emissions are moved to the main thread because setEnabled changes views.
            bindings.add(action.isEnabled().observeOn(AndroidSchedulers.mainThread()).subscribeWith(new safeDisposableObserver<Boolean>() {
                @Override // io.reactivex.rxjava3.core.Observer
                public void onNext(Boolean enabled) {
                    target.setEnabled(enabled);
                }
            }));
        }

        private <Action extends VMAction<R>, R> void bindExecutingState(CompositeDisposable bindings, Action action, final ExecutingStateView target) {
            bindings.add(action.isExecuting().observeOn(AndroidSchedulers.mainThread()).subscribeWith(new safeDisposableObserver<Boolean>() {
                @Override // io.reactivex.rxjava3.core.Observer
                public void onNext(Boolean executing) {
                    target.setIsExecuting(executing);
                }
            }));
        }
    }
}
