/*
 * Hosts the manual program editor and swaps its child screen to match each editor view model state
 * it is given. The create factories put at most one key into the argument Bundle: a program path
 * to edit, or a DefaultOnceConfig holding defaults for a new one-time program. viewModelArguments
 * reads that Bundle once and turns it into ManualProgramEditorVM.Arguments. When the default
 * config is used, its start date is split into calendar fields. The provider delegate then hands
 * those arguments to the view model.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM.Arguments
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM.State
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

@ViewModelScope(scopes = [ManualProgramEditorVM::class])
class ManualProgramEditorFragment : StatefulContentFragment<State>() {

    companion object {

        /**
         * Only the presence of a key decides the editor mode in viewModelArguments, not the value
         * stored under it.
         */
        private const val ARGS_KEY_PROGRAM_PATH = "ManualProgramEditorFragment.ARGS_KEY_PROGRAM_PATH"
        private const val ARGS_KEY_DEFAULT_CONFIG = "ManualProgramEditorFragment.ARGS_KEY_DEFAULT_CONFIG"

        /**
         * Puts no keys in the Bundle, so viewModelArguments reaches its final branch and yields
         * Arguments.None.
         */
        @JvmStatic
        fun create() : ManualProgramEditorFragment {
            return ManualProgramEditorFragment().apply {
                arguments = createArguments()
            }
        }

        /**
         * A Bundle keeps a key even when its value is null, so passing no path still selects the
         * EditProgram branch.
         */
        @JvmStatic
        fun create(programPath: ObjectPath? = null) : ManualProgramEditorFragment {
            return ManualProgramEditorFragment().apply {
                arguments = createArguments(programPath)
            }
        }

        /**
         * Opens the editor prefilled for a new one-time program, with no program path.
         */
        @JvmStatic
        fun create(defaultConfig: DefaultOnceConfig) : ManualProgramEditorFragment {
            return ManualProgramEditorFragment().apply {
                arguments = createArguments(defaultConfig)
            }
        }

        @JvmStatic
        fun createArguments() : Bundle {
            return Bundle()
        }

        @JvmStatic
        fun createArguments(programPath: ObjectPath? = null) : Bundle {
            return Bundle().apply {
                putParcelable(ARGS_KEY_PROGRAM_PATH, programPath)
            }
        }

        @JvmStatic
        fun createArguments(defaultConfig: DefaultOnceConfig) : Bundle {
            return Bundle().apply {
                putParcelable(ARGS_KEY_DEFAULT_CONFIG, defaultConfig)
            }
        }
    }

    override val viewModel: ManualProgramEditorVM by TabloViewModelProviderDelegate(ManualProgramEditorVM::class, { viewModelArguments })
    /**
     * Computed lazily on first access and then fixed, so later changes to arguments are not seen
     * by the view model delegate that reads it.
     */
    private val viewModelArguments : Arguments by lazy {
        arguments.let { arguments ->
            if (arguments == null) {
                Arguments.None
            }
            else if (arguments.containsKey(ARGS_KEY_PROGRAM_PATH)) {
                Arguments.EditProgram(
                    getParcelableArgument(
                        ARGS_KEY_PROGRAM_PATH
                    )
                )
            }
            else if (arguments.containsKey(ARGS_KEY_DEFAULT_CONFIG)) {
                val defaultConfig = getParcelableArgument<DefaultOnceConfig>(
                    ARGS_KEY_DEFAULT_CONFIG
                )

                // Calendar.getInstance uses the device default time zone, and the same zone is
                // passed as timezone below, so the fields rebuild the same instant. MONTH is
                // zero-based: a start date in March gives month = 2.
                val calendar = Calendar.getInstance().apply {
                    time = defaultConfig.startDate
                }
                Arguments.CreateWithDefaults(
                    defaultConfig = GuideManualProgramConfig.Once(
                        title = defaultConfig.title,
                        channelPath = defaultConfig.channelPath,
                        durationMs = defaultConfig.durationMs,
                        minute = calendar[Calendar.MINUTE],
                        hour = calendar[Calendar.HOUR_OF_DAY],
                        year = calendar[Calendar.YEAR],
                        month = calendar[Calendar.MONTH],
                        dayOfMonth = calendar[Calendar.DAY_OF_MONTH],
                        timezone = TimeZone.getDefault()
                    )
                )
            }
            else {
                Arguments.None
            }
        }
    }

    override fun onCreateFragment(context: Context, state: State): Fragment {
       return when (state) {
            is State.Loading -> LoadingFragmentLeanback.create()
            is State.Ready -> ManualProgramEditorContentFragment()
            is State.Error -> {
                // The error screen shows the view model's class name and a recovery title. Its
                // recover action triggers the view model's reloadAction, and that binding's
                // disposable is registered through addDisposable.
                ErrorFragment.create(
                    state.error,
                    viewModel.javaClass.simpleName,
                    context.getString(com.raltania.tablo.leanback.R.string.common_recovery_title)
                )
                    .also { errorFragment ->
                        addDisposable(errorFragment.bindRecoverAction0(viewModel.reloadAction))
                    }
            }
        }
    }

    /**
     * Hand-written Parcelable that carries the defaults for a new one-time program through the
     * fragment's argument Bundle.
     */
    data class DefaultOnceConfig(
        val title: String,
        val channelPath: ObjectPath,
        val startDate: Date,
        val durationMs: Long
    ) : Parcelable {
        /**
         * The write order (title, channel path, start date, duration) must match the read order in
         * createFromParcel. Otherwise the fields are read back shifted. The Date is stored as a
         * Serializable.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
            parcel.writeParcelable(channelPath, flags)
            parcel.writeSerializable(startDate)
            parcel.writeLong(durationMs)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<DefaultOnceConfig> {
            override fun createFromParcel(parcel: Parcel): DefaultOnceConfig {
                // Reads the fields in the same order they were written. The !! assertions throw if
                // the title or channel path comes back null.
                return DefaultOnceConfig(
                    title = parcel.readString()!!,
                    channelPath = parcel.readParcelable<ObjectPath>(DefaultOnceConfig::class.java.classLoader)!!,
                    startDate = parcel.readSerializable() as Date,
                    durationMs = parcel.readLong()
                )
            }

            override fun newArray(size: Int): Array<DefaultOnceConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
