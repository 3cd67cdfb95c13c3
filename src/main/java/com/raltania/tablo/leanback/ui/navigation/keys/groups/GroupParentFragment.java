/*
 * Contract for a fragment that hosts child screens. It picks the container id for each child and
 * adjusts the transaction that adds or removes that child.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.groups;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public interface GroupParentFragment {
    int getContainerIdForChildFragment(Fragment fragment);

    void onAddChildFragment(FragmentTransaction fragmentTransaction, Fragment fragment);

    void onRemoveChildFragment(FragmentTransaction fragmentTransaction, Fragment fragment);
}
