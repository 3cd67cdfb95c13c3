/*
 * Marker for navigation keys that can act as a group's parent. It adds no methods of its own.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.groups;

import com.raltania.tablo.leanback.ui.navigation.keys.NavigationKey;

public interface GroupParentKey extends NavigationKey {

}
