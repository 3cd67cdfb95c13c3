/*
 * Navigation key for the conflict resolver of one airing, identified by its ObjectPath. It creates
 * the fragment for that path, places itself under a TabloKey parent group, and survives parceling
 * by writing only the path. Instances come only from create or CREATOR, because the constructor is
 * private.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.guide.conflicts

import android.os.Parcel
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.raltania.tablo.leanback.ui.guide.conflicts.ConflictResolverFragment
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey
import com.raltania.tablo.model.objects.paths.ObjectPath

/**
 * Child of TabloKey that shows the conflict resolver for one airing; keys for the same airing are
 * equal (the path is in the tag).
 */
class ConflictResolverKey private constructor(private val conflictedAiringPath: ObjectPath) : BaseKey(), GroupChildKey {

    override fun createFragment(): Fragment {
        // A new fragment is built for the stored path every time the key is asked for one.
        return ConflictResolverFragment.create(conflictedAiringPath)
    }

    override fun getFragmentTag(): String {
        // The tag embeds the path's string form, so keys for different airings get different
        // fragment tags.
        return "ConflictResolverKey($conflictedAiringPath)"
    }

    override fun getParentKey(): GroupParentKey {
        // A new TabloKey is created on each call, so grouping depends on TabloKey equality, not on
        // identity.
        return TabloKey.create()
    }

    // <editor-fold desc="Parcelable">

    override fun describeContents(): Int {
        // Returns 0 because the key holds no file descriptors.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The path is the only field written, and createFromParcel must read back exactly this one
        // parcelable.
        parcel.writeParcelable(conflictedAiringPath, 0)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ConflictResolverKey> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(parcel: Parcel): ConflictResolverKey {
                // ObjectPath's class loader is needed to unparcel the path. The !! throws if the
                // parcel holds null there.
                return ConflictResolverKey(parcel.readParcelable(ObjectPath::class.java.classLoader)!!)
            }

            override fun newArray(size: Int): Array<ConflictResolverKey?> {
                // Returns an array of nulls, as Parcelable.Creator requires.
                return arrayOfNulls(size)
            }
        }

        @JvmStatic fun create(conflictedAiringPath: ObjectPath): ConflictResolverKey {
            // This is the only public way to build a key, and it always requires an airing path.
            return ConflictResolverKey(conflictedAiringPath)
        }
    }

    // </editor-fold>
}
