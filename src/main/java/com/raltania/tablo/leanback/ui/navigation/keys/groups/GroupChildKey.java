/*
 * Marks a navigation key whose screen sits under the parent key returned by getParentKey.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.groups;

import com.raltania.tablo.leanback.ui.navigation.keys.NavigationKey;

public interface GroupChildKey extends NavigationKey {
    GroupParentKey getParentKey();
}
