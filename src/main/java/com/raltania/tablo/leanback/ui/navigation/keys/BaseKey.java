/*
 * Gives navigation keys a shared identity. The fragment tag defaults to the simple class name plus
 * "()", and toString, equals and hashCode all derive from that tag.
 */
package com.raltania.tablo.leanback.ui.navigation.keys;

public abstract class BaseKey implements NavigationKey {
    @Override
    public String getFragmentTag() {
        return getClass().getSimpleName() + "()";
    }

    @Override
    public String toString() {
        return getFragmentTag();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }

        return getFragmentTag().equals(((BaseKey) obj).getFragmentTag());
    }

    @Override
    public int hashCode() {
        return getFragmentTag().hashCode();
    }
}
