/*
 * Hosts one child content fragment inside R.id.contentContainer and an optional background view
 * that sits beneath everything else in the root view. Content arrives through setContentFragment,
 * either directly or through the Consumer from getContentEndpoint, and is swapped with a fading
 * transaction on the child fragment manager. After a restore, onCreate reads the current child
 * back from that manager so mContentFragment matches what is on screen. The background view can be
 * set before or after the view exists: setBackgroundView attaches it at once when there is a view,
 * and onViewCreated attaches a stored one later.
 */
package com.raltania.tablo.leanback.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.R;

/**
 * Fragment that shows one child content fragment in the R.id.contentContainer of its view, and
 * optionally a background view behind it.
 */
public abstract class ContentFragmentLeanback extends LeanbackFragment {

    /**
     * What setContentFragment does when a content fragment is already shown.
     */
    public enum OverwriteBehaviour {
        ALWAYS_REPLACE,
        REPLACE_IF_DIFFERENT_TYPE
    }

    /**
     * Defaults to replacing every time, so any new instance passed to setContentFragment is shown.
     */
    private OverwriteBehaviour mContentOverwriteBehaviour = OverwriteBehaviour.ALWAYS_REPLACE;
    /**
     * Built once per fragment instance, so every caller of getContentEndpoint gets the same
     * Consumer, bound to this fragment.
     */
    private final Consumer<Fragment> mContentEndpoint = this::setContentFragment;
    /**
     * Set before the transaction commits, so it can name a fragment that is not attached yet.
     */
    @Nullable private Fragment mContentFragment;
    @Nullable private View mBackgroundView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a restored instance has children re-created by the child fragment manager; a fresh
        // one has none, so the lookup is skipped.
        if (savedInstanceState != null) {
            mContentFragment = getChildFragmentManager().findFragmentById(R.id.contentContainer);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A subclass layout must contain a view with id R.id.contentContainer, or the replace
        // transaction in setContentFragment has no container to put the fragment in.
        int layoutResourceId = getLayoutResourceId();
        if (layoutResourceId != 0) {
            return inflater.inflate(layoutResourceId, container, false);
        }
        // Otherwise a ContentFragmentView is built and given the concrete subclass, not
        // ContentFragmentLeanback.
        ContentFragmentView view = new ContentFragmentView(inflater.getContext());
        view.setFragmentName(getClass());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A background kept from an earlier view is still attached to that old root after the view
        // is re-created, so it is detached first; addView throws for a view that already has a
        // parent.
        if (mBackgroundView != null && mBackgroundView.getParent() instanceof ViewGroup
                && mBackgroundView.getParent() != view) {
            ((ViewGroup) mBackgroundView.getParent()).removeView(mBackgroundView);
        }
        // The parent check stops the background from being added twice when it already sits in
        // this root.
        if (mBackgroundView != null && mBackgroundView.getParent() == null) {
            addBackgroundView(mBackgroundView);
        }
    }

    /**
     * 0 makes the view a plain ContentFragmentView.
     */
    @LayoutRes
    protected int getLayoutResourceId() {
        return 0;
    }

    public void setContentOverwriteBehaviour(@NonNull OverwriteBehaviour contentOverwriteBehaviour) {
        mContentOverwriteBehaviour = contentOverwriteBehaviour;
    }

    @NonNull
    public OverwriteBehaviour getContentOverwriteBehaviour() {
        return mContentOverwriteBehaviour;
    }

    /**
     * Takes fragments to show as content; they go through setContentFragment.
     */
    @NonNull
    public Consumer<Fragment> getContentEndpoint() {
        return mContentEndpoint;
    }

    @Nullable
    public Fragment getContentFragment() {
        return mContentFragment;
    }

    /**
     * Null and the instance already shown are ignored. Under REPLACE_IF_DIFFERENT_TYPE, another
     * instance of the class already shown is ignored too, and the old one stays.
     */
    public void setContentFragment(Fragment contentFragment) {
        if (contentFragment == null || contentFragment == mContentFragment) {
            return;
        }
        if (mContentOverwriteBehaviour == OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE
                && mContentFragment != null
                && mContentFragment.getClass() == contentFragment.getClass()) {
            return;
        }
        // The field is updated before the transaction, which runs asynchronously, so
        // getContentFragment reports the new fragment at once. commitAllowingStateLoss lets the
        // swap go through even after the state has been saved.
        mContentFragment = contentFragment;
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.ui_content_fade_in, R.animator.ui_content_fade_out)
                .replace(R.id.contentContainer, contentFragment)
                .commitAllowingStateLoss();
    }

    /**
     * requireView throws when called before onCreateView or after the view is destroyed.
     */
    @NonNull
    public View getContentView() {
        return requireView();
    }

    public View getBackgroundView() {
        return mBackgroundView;
    }

    /**
     * The old background leaves whatever parent holds it. Without a view yet, the new one is only
     * stored, and onViewCreated attaches it later.
     */
    public void setBackgroundView(@Nullable View backgroundView) {
        if (mBackgroundView != null && mBackgroundView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mBackgroundView.getParent()).removeView(mBackgroundView);
        }
        mBackgroundView = backgroundView;
        if (backgroundView != null && getView() != null) {
            addBackgroundView(backgroundView);
        }
    }

    /**
     * Index 0 puts the background first in drawing order, so every other child of the root draws
     * over it. A root that is not a ViewGroup gets no background.
     */
    private void addBackgroundView(@NonNull View backgroundView) {
        View root = getView();
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).addView(backgroundView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
