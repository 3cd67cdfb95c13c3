/*
 * A navigation key for the manual program editor, sitting under the Tablo group. It holds an
 * optional program path or an optional one-time default config, and these choose which fragment
 * factory is used. The key goes through a Parcel by writing the path, then a 0/1 marker, then the
 * config if present. CREATOR reads them back in that same order.
 */
package com.raltania.tablo.leanback.ui.navigation.keys

import android.os.Parcel
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.raltania.tablo.leanback.ui.guide.manualprogram.editor.ManualProgramEditorFragment
import com.raltania.tablo.leanback.ui.guide.manualprogram.editor.ManualProgramEditorFragment.DefaultOnceConfig
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey
import com.raltania.tablo.model.objects.paths.ObjectPath

/**
 * Both arguments are optional. The create overloads set at most one of them.
 */
class ManualProgramEditorKey constructor(private val programPath: ObjectPath? = null,
                                         private val defaultConfig: DefaultOnceConfig? = null): BaseKey(), GroupChildKey {
    override fun createFragment(): Fragment {
        // A program path wins over a default config. With neither, the editor is created with no
        // arguments.
        return when {
            programPath != null -> ManualProgramEditorFragment.create(programPath)
            defaultConfig != null -> ManualProgramEditorFragment.create(defaultConfig)
            else -> ManualProgramEditorFragment.create()
        }
    }

    // <editor-fold desc="Parcelable">

    override fun describeContents(): Int { return 0 }

    /**
     * The write order (path, marker, config) must match the read order in CREATOR, or later fields
     * are read from the wrong offset.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(programPath, flags)

        // The marker tells the reader whether config bytes follow.
        if(defaultConfig == null) {
            parcel.writeInt(0)
        }
        else {
            parcel.writeInt(1)
            defaultConfig.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ManualProgramEditorKey> {
            override fun createFromParcel(parcel: Parcel): ManualProgramEditorKey {
                return ManualProgramEditorKey(
                    parcel.readParcelable(ManualProgramEditorKey::class.java.classLoader),
                    when (parcel.readInt()) {
                        // Only 0 means no config. Any other value makes the reader parse a
                        // DefaultOnceConfig from the following bytes.
                        0 -> null
                        else -> DefaultOnceConfig.CREATOR.createFromParcel(parcel)
                    }
                )
            }

            override fun newArray(size: Int): Array<ManualProgramEditorKey?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic fun create(): ManualProgramEditorKey {
            return ManualProgramEditorKey()
        }

        @JvmStatic fun create(programPath: ObjectPath): ManualProgramEditorKey {
            return ManualProgramEditorKey(programPath)
        }

        @JvmStatic fun create(defaultConfig: DefaultOnceConfig) : ManualProgramEditorKey{
            return ManualProgramEditorKey(defaultConfig = defaultConfig)
        }
    }

    /**
     * Places this key under the Tablo group.
     */
    override fun getParentKey(): GroupParentKey {
        return TabloKey.create()
    }
    // </editor-fold>
}
