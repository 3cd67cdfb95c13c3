/*
 * Applies Simple Stack navigation changes to fragments, keeping one fragment per key, tagged with
 * that key's fragment tag. Each change runs in two phases: first it removes fragments whose keys
 * left the stack and detaches those whose position moved, committing that before anything is
 * shown; then it attaches or creates the fragment for the top key and for every group parent
 * containing it, detaching the rest. GroupChildKey entries that follow a GroupParentKey are that
 * group's children and live in the parent fragment's child FragmentManager, recursively for nested
 * groups.
 */
package com.raltania.tablo.leanback.ui.navigation;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentFragment;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.ui.activity.BaseRxActivity;
import com.zhuinden.simplestack.Backstack;
import com.zhuinden.simplestack.History;
import com.zhuinden.simplestack.StateChange;
import com.zhuinden.simplestack.StateChanger;

import java.util.List;

import timber.log.Timber;

@SuppressWarnings({"FieldCanBeLocal", "PointlessBooleanExpression"})
public class FragmentStateChanger implements StateChanger {

    // Kept false, so a group's children that remain in the new state are never removed, only
    // detached when their index moves.
    private static final boolean CONFIG_REMOVE_HIDDEN_CHILDREN = false;

    private final BaseRxActivity mActivity;
    // Root manager and container for top-level keys; child keys use each parent fragment's own
    // child manager instead.
    private final FragmentContext mRootFragmentContext;

    // =========================================================================
    public FragmentStateChanger(@NonNull BaseRxActivity activity, @NonNull FragmentManager fragmentManager, @IdRes int containerId) {
        mActivity = activity;
        mRootFragmentContext = new FragmentContext(fragmentManager, containerId);
    }

    // =========================================================================
    @Override
    public void handleStateChange(StateChange stateChange, Callback completionCallback) {
        StateChangeInfo stateChangeInfo = createStateChangeInfoFrom(stateChange);

        updateFragmentState(mRootFragmentContext, stateChangeInfo);

        // Every transaction above is committed synchronously, so when the callback runs the
        // fragments already match the new state; an exception thrown above skips this call.
        completionCallback.stateChangeComplete();
    }

    // =========================================================================
    private void updateFragmentState(@NonNull FragmentContext context, @NonNull StateChangeInfo stateChangeInfo) {
        // Compares the key lists element by element with equals, so a change that re-sets the same
        // keys touches no fragment.
        if (stateChangeInfo.getPreviousState().equals(stateChangeInfo.getNewState())) {
            // Nothing to do.
            Timber.w("updateFragmentState: State has not changed.");
            return;
        }

        // One root transaction collects the top-level removals and detaches;
        // disallowAddToBackStack makes any addToBackStack call on it throw, so it never enters the
        // FragmentManager's back stack.
        FragmentTransaction transaction = context.getFragmentManager()
                .beginTransaction()
                .disallowAddToBackStack();

        // The fade animations apply only to this removal transaction; the transactions that later
        // attach or add fragments set none.
        transaction.setCustomAnimations(R.animator.ui_content_fade_in,
                                        R.animator.ui_content_fade_out);

        removeOrDetachOldFragments(context, transaction, stateChangeInfo);

        // The transaction must be committed now because we must create new fragments ONLY after we have removed/detached old fragments.
        transaction.commitNow();

        createOrAttachNewFragments(context, stateChangeInfo);
    }

    // Walks the previous keys in order: a fragment whose key is absent from the new state is
    // removed, one whose key moved to another index is detached, and one at the same index is left
    // alone. Example: previous [A, B, C], new [A, C]: A stays, B is removed, and C moves from
    // index 2 to 1 and is detached, to be reattached later if it is on top.
    private void removeOrDetachOldFragments(@NonNull FragmentContext context,
                                            @NonNull FragmentTransaction transaction,
                                            @NonNull StateChangeInfo stateChangeInfo) {
        List<? extends BaseKey> previousState = stateChangeInfo.getPreviousState();
        List<? extends BaseKey> newState = stateChangeInfo.getNewState();

        // Remove or detach old fragments.
        for (int i = 0; i < previousState.size(); ++i) {
            BaseKey key = previousState.get(i);

            // A null result skips the key, and for a GroupParentKey it also leaves that group's
            // child keys to be visited by this same loop.
            Fragment fragment = context.getFragmentManager().findFragmentByTag(key.getFragmentTag());

            if (key instanceof GroupParentKey) {
                // If the state is a GroupParent, its children need to be removed or detached
                // before the group parent is removed or detached.
                boolean isParentFragment = fragment instanceof GroupParentFragment;
                if (isParentFragment) {
                    // Remove or detach all of the child fragments.
                    int numChildrenRemoved = removeOrDetachChildFragments(key, fragment, i, previousState, newState);

                    // Update the loop index to account for "virtual" pops from the previous state while removing children.
                    i += numChildrenRemoved;
                }
                else if (fragment != null && !isParentFragment) {
                    // A GroupParentKey whose fragment is not a GroupParentFragment has no child
                    // manager to clean up, so the stack is rejected.
                    throw new IllegalStateException("GroupParentKey had associated Fragment which did not implement GroupParentKey: " +
                                                    key);
                }
            }

            // Reached only after a group's children are handled, so the parent is removed or
            // detached once its child transaction has already committed.
            if (fragment != null) {
                if (!newState.contains(key)) {
                    transaction.remove(fragment);
                }
                else if (previousState.indexOf(key) != newState.indexOf(key)) {
                    transaction.detach(fragment);
                }
            }
        }
    }

    // Processes the run of GroupChildKey entries that follow the parent at currentIndex in the
    // previous state, inside the parent's child FragmentManager, and returns how many entries it
    // consumed, nested groups included, so the caller can skip them. Example: previous [P, C1, C2,
    // X] with C1 and C2 children of P: the loop visits C1 and C2, stops at X and returns 2.
    private int removeOrDetachChildFragments(@NonNull BaseKey key,
                                             @NonNull Fragment fragment,
                                             int currentIndex,
                                             @NonNull List<? extends BaseKey> previousState,
                                             @NonNull List<? extends BaseKey> newState) {
        if (!(fragment instanceof GroupParentFragment)) {
            throw new IllegalStateException("Cannot remove/detach child fragments for non-GroupParentFragment: " + fragment);
        }
        GroupParentFragment groupParentFragment = (GroupParentFragment) fragment;

        // If the parent itself leaves the stack, every child is removed, even children whose keys
        // survive in the new state.
        boolean isGroupKeyInNewState = newState.contains(key);

        FragmentManager childFragmentManager = fragment.getChildFragmentManager();
        // Removals and detaches at this level share one transaction committed at the end; nested
        // groups commit their own transactions first, during recursion.
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        BaseKey topNewState = ListUtil.lastOrNull(newState);
        int numRemoved = 0;

        for (int i = currentIndex + 1; i < previousState.size(); ++i) {
            BaseKey childKey = previousState.get(i);

            if (!(childKey instanceof GroupChildKey)) {
                // The end of this group's child states has been reached.
                break;
            }

            GroupChildKey childGroupKey = (GroupChildKey) childKey;

            // stateIsChildOf follows the whole ancestor chain, so a deeper descendant also passes;
            // pending child operations are committed before the exception is thrown.
            if (!stateIsChildOf((GroupParentKey) key, childKey)) {
                transaction.commitNow();
                throw new IllegalStateException("Navigation stack is inconsistent. Expected GroupChildKey of parent: " + key);
            }

            Fragment childFragment = childFragmentManager.findFragmentByTag(childGroupKey.getFragmentTag());
            if (childFragment != null) {
                boolean isChildParent = childGroupKey instanceof GroupParentKey;
                if (isChildParent) {
                    // A nested group's own children are processed first and skipped by advancing
                    // i, so they are not matched against this parent.
                    int numChildChildrenRemoved = removeOrDetachChildFragments(childKey,
                                                                               childFragment,
                                                                               i,
                                                                               previousState,
                                                                               newState);
                    i += numChildChildrenRemoved;
                    numRemoved += numChildChildrenRemoved;
                }

                if (isChildParent) {
                    stateIsChildOf((GroupParentKey) childGroupKey, topNewState);
                }

                // A child is removed when its group or the child itself is gone from the new
                // state; otherwise CONFIG_REMOVE_HIDDEN_CHILDREN decides, and with it false
                // surviving children are kept.
                boolean isGroupPoppedOff = isGroupKeyInNewState == false || newState.contains(childKey) == false;
                boolean isRemoveChild;

                if (isGroupPoppedOff) {
                    isRemoveChild = true;
                }
                else if (CONFIG_REMOVE_HIDDEN_CHILDREN) {
                    isRemoveChild = newState.contains(childKey) == false;
                }
                else {
                    isRemoveChild = false;
                }

                if (isRemoveChild) {
                    // The parent fragment can add its own operations to the same transaction
                    // before the child is removed.
                    groupParentFragment.onRemoveChildFragment(transaction, childFragment);
                    transaction.remove(childFragment);
                }
                else if (previousState.indexOf(childKey) != newState.indexOf(childKey)) {
                    transaction.detach(childFragment);
                }
            }
            // Counted even when no fragment was found, because the caller uses this count to skip
            // the key's position in the previous list.
            ++numRemoved;
        }
        transaction.commitNow();

        return numRemoved;
    }

    // Walks the new keys with one transaction per key, committed at once, and shows only the top
    // key and any group parent whose descendants include it, creating fragments for keys that have
    // none; other attached fragments are detached, so they keep their state unseen. Example: new
    // [Home, G, C] with C a child of G: Home is detached, G is attached or created, and C is
    // handled inside G and skipped here.
    private void createOrAttachNewFragments(@NonNull FragmentContext context, @NonNull StateChangeInfo stateChangeInfo) {
        List<? extends BaseKey> previousState = stateChangeInfo.getPreviousState();
        List<? extends BaseKey> newState = stateChangeInfo.getNewState();
        final BaseKey topNewState = stateChangeInfo.topNewState();

        // Create or attach new fragments.
        for (int i = 0; i < newState.size(); ++i) {
            BaseKey key = newState.get(i);
            Fragment fragment = context.getFragmentManager().findFragmentByTag(key.getFragmentTag());
            boolean isTopOfNewState = key.equals(topNewState);
            // For a GroupParentKey this asks whether the top key descends from it, so every group
            // on the path to the visible screen is attached too.
            boolean isChildOfTopOfNewState = key instanceof GroupParentKey ? stateIsChildOf((GroupParentKey) key, topNewState) : false;

            FragmentTransaction transaction = context.getFragmentManager().beginTransaction();

            if (isTopOfNewState || isChildOfTopOfNewState) {
                if (fragment != null) {
                    if (fragment.isDetached()) {
                        // Old fragment that is currently detached; attach it so it will be shown.
                        transaction.attach(fragment);
                        transaction.commitNow();
                    }
                }
                else {
                    // Create new fragment.
                    fragment = key.createFragment();
                    // Added to the root container under the key's tag, which is how later state
                    // changes find it again.
                    transaction.add(context.getContainerId(), fragment, key.getFragmentTag());
                    transaction.commitNow();
                }

                if (key instanceof GroupParentKey) {
                    // Children follow the parent in newState, so the count returned is added to i
                    // to skip past them.
                    int numChildrenAdded = addOrAttachChildFragments(key, fragment, i, previousState, newState);
                    i += numChildrenAdded;
                }
            }
            else if (fragment != null && !fragment.isDetached()) {
                transaction.detach(fragment);
                transaction.commitNow();
            }
        }
    }

    // Adds or attaches every GroupChildKey entry that follows the parent at currentIndex in the
    // new state, committing one child transaction each and recursing into nested groups, and
    // returns the number of entries consumed. Unlike the top level, all children of a shown group
    // are attached, not just the top key.
    private int addOrAttachChildFragments(@NonNull BaseKey key,
                                          @NonNull Fragment fragment,
                                          int currentIndex,
                                          @NonNull List<? extends BaseKey> previousState,
                                          @NonNull List<? extends BaseKey> newState) {
        if (!(fragment instanceof GroupParentFragment)) {
            throw new IllegalStateException("Child fragments can only be added to GroupParentFragments. " +
                                            "Parent does not implement 'GroupParentFragment': " +
                                            fragment);
        }
        GroupParentFragment groupParentFragment = (GroupParentFragment) fragment;

        FragmentManager childFragmentManager = fragment.getChildFragmentManager();
        int numAdded = 0;

        for (int i = currentIndex + 1; i < newState.size(); ++i) {
            BaseKey childKey = newState.get(i);

            if (!(childKey instanceof GroupChildKey)) {
                // The end of this group's child states has been reached.
                break;
            }

            GroupChildKey childGroupKey = (GroupChildKey) childKey;

            final GroupParentKey childGroupKeyParent = childGroupKey.getParentKey();
            // Only the direct parent is checked here, and a child whose parent key is null is
            // accepted as belonging to this group.
            if (childGroupKeyParent != null && !childGroupKeyParent.equals(key)) {
                throw new IllegalStateException("Navigation stack is inconsistent. Expected GroupChildKey of parent: " + key);
            }

            Fragment childFragment = childFragmentManager.findFragmentByTag(childGroupKey.getFragmentTag());
            FragmentTransaction transaction = childFragmentManager.beginTransaction();

            if (childFragment != null) {
                // The fragment has previously been built.
                transaction.attach(childFragment);
            }
            else {
                // The fragment needs to be built first time.
                childFragment = childGroupKey.createFragment();

                groupParentFragment.onAddChildFragment(transaction, childFragment);
                // The parent fragment picks the container for each child and may add its own
                // operations to the transaction before the add.
                transaction.add(groupParentFragment.getContainerIdForChildFragment(childFragment), childFragment, childGroupKey.getFragmentTag());
            }
            transaction.commitNow();
            ++numAdded;

            if (childGroupKey instanceof GroupParentKey) {
                int numChildChildrenAdded = addOrAttachChildFragments(childKey, childFragment, i, previousState, newState);
                i += numChildChildrenAdded;
                numAdded += numChildChildrenAdded;
            }
        }

        return numAdded;
    }

    // Returns true when groupKey appears anywhere in childKey's parent chain, following parents
    // that are themselves GroupChildKeys; a null or non-child key, or a chain that ends without a
    // match, gives false. Example: C's parent is B and B's parent is A: stateIsChildOf(A, C) finds
    // B, which is not A but is a child key, then checks B's parent A and returns true.
    private boolean stateIsChildOf(@NonNull GroupParentKey groupKey, @Nullable BaseKey childKey) {
        if (childKey instanceof GroupChildKey) {
            GroupChildKey childGroupKey = (GroupChildKey) childKey;

            GroupParentKey groupParentKey = childGroupKey.getParentKey();

            if (groupParentKey == null) {
                return false;
            }
            else if (groupParentKey.equals(groupKey)) {
                return true;
            }
            else if (groupParentKey instanceof GroupChildKey) {
                return stateIsChildOf(groupKey, (BaseKey) groupParentKey);
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    // =========================================================================
    @SuppressWarnings("unchecked")
    private StateChangeInfo createStateChangeInfoFrom(StateChange stateChange) {
        // The casts are unchecked, so every key on the backstack must be a BaseKey; another key
        // type fails with a ClassCastException only when the loops read it.
        List<? extends BaseKey> previousState = (List<? extends BaseKey>) stateChange.getPreviousKeys();
        List<? extends BaseKey> newState = (List<? extends BaseKey>) stateChange.getNewKeys();
        return new StateChangeInfo(stateChange.getBackstack(), previousState, newState, stateChange.getDirection());
    }

    // =========================================================================
    private static final class FragmentContext {
        private final FragmentManager mFragmentManager;
        private final int mContainerId;

        public FragmentContext(FragmentManager fragmentManager, int containerId) {
            mFragmentManager = fragmentManager;
            mContainerId = containerId;
        }

        public FragmentManager getFragmentManager() {
            return mFragmentManager;
        }

        public int getContainerId() {
            return mContainerId;
        }
    }

    // Snapshot of one state change: the backstack, both key lists and the direction as supplied by
    // the library.
    private static final class StateChangeInfo {
        private final Backstack mBackstack;
        private final List<? extends BaseKey> mPreviousState;
        private final List<? extends BaseKey> mNewState;
        private final int mDirection;

        private StateChangeInfo(Backstack backstack,
                                List<? extends BaseKey> previousState,
                                List<? extends BaseKey> newState,
                                int direction) {
            mBackstack = backstack;
            mPreviousState = previousState;
            mNewState = newState;
            mDirection = direction;
        }

        public Backstack getBackstack() {
            return mBackstack;
        }

        public List<? extends BaseKey> getPreviousState() {
            return mPreviousState;
        }

        public List<? extends BaseKey> getNewState() {
            return mNewState;
        }

        public int getDirection() {
            return mDirection;
        }

        /**
         * The key that the second phase treats as the visible screen; nullable because it comes
         * from ListUtil.lastOrNull over a list that can be empty.
         */
        @SuppressWarnings("unchecked")
        public @Nullable <T extends BaseKey> T topNewState() {
            return (T) ListUtil.lastOrNull(mNewState);
        }

        @SuppressWarnings("unchecked")
        public @Nullable <T extends BaseKey> T topPreviousState() {
            return (T) ListUtil.lastOrNull(mPreviousState);
        }
    }
}
