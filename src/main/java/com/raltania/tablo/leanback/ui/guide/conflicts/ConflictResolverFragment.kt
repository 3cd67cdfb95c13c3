/*
 * Hosts the conflict resolution screen for one conflicted airing and swaps in a child fragment to
 * match the view model state: loading, the resolver content, or an error screen. The airing path
 * is parceled into the fragment arguments by create, read back lazily through args, and passed to
 * the view model provider through a lambda. The backstack is injected in onCreate before the base
 * class runs. In the error state, retry is bound to the view model reload action and cancel to
 * going back on the backstack.
 */
package com.raltania.tablo.leanback.ui.guide.conflicts

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.kotlin.extensions.LazyParcelableArgumentProvider
import com.raltania.tablo.leanback.ui.navigation.NavUtil
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.leanback.guide.conflicts.ConflictResolverVM
import com.zhuinden.simplestack.Backstack

import javax.inject.Inject

import kotlin.jvm.JvmStatic

import timber.log.Timber

/**
 * Shows a loading, conflict resolution or error screen depending on the state of the
 * conflict resolver view model.  See [ConflictResolverContentFragment]
 */
@ViewModelScope(scopes = [ConflictResolverVM::class])
class ConflictResolverFragment : StatefulContentFragment<ConflictResolverVM.State>() {

    companion object {
        /**
         * Bundle key for the parceled Arguments; create and the args delegate must use the same
         * key or the path cannot be found.
         */
        private const val KEY_ARGUMENTS =
                "ConflictResolverFragment.KEY_ARGUMENTS"

        @JvmStatic
        fun createArgs(conflictedAiringPath: ObjectPath): Arguments {
            return Arguments(conflictedAiringPath)
        }

        /**
         * Builds the fragment with its Arguments parceled under KEY_ARGUMENTS, so the path is
         * restored with the fragment's arguments.
         */
        @JvmStatic
        fun create(conflictedAiringPath: ObjectPath): ConflictResolverFragment {
            return ConflictResolverFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_ARGUMENTS, createArgs(conflictedAiringPath))
                }
            }
        }
    }

    @Inject
    lateinit var backstack: Backstack

    /**
     * Hand-written Parcelable holding one field; writeToParcel and createFromParcel must read and
     * write in the same order.
     */
    data class Arguments(val conflictedAiringPath: ObjectPath) : Parcelable {

        override fun describeContents() = 0
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeParcelable(conflictedAiringPath, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Arguments> =
                    object : Parcelable.Creator<Arguments> {
                        override fun createFromParcel(parcel: Parcel): Arguments {
                            // The Arguments class loader is passed so the ObjectPath class can be
                            // found while unparceling; the !! throws if the parcel held a null
                            // path.
                            return Arguments(parcel.readParcelable<ObjectPath>(
                                    Arguments::class.java.classLoader)!!)
                        }

                        override fun newArray(size: Int): Array<Arguments?> {
                            return arrayOfNulls(size)
                        }
                    }
        }
    }

    /**
     * Resolved on first access rather than at construction, so the arguments bundle must already
     * be set by then.
     */
    private val args by LazyParcelableArgumentProvider<Arguments>(KEY_ARGUMENTS)

    override val viewModel: ConflictResolverVM by TabloViewModelProviderDelegate(ConflictResolverVM::class, {
        args.conflictedAiringPath
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the backstack field is already set when the base class
        // starts.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateFragment(
        context: Context,
        state: ConflictResolverVM.State
    ): Fragment {
        Timber.d("state = $state")
        // Debug logging only; a missing airing title is logged as null instead of failing.
        if (state is ConflictResolverVM.State.Ready) {
            Timber.d("data = ${state.data}")
            state.data.overlappingAirings.forEach { data ->
                Timber.d("overlap = ${data.showTitle.getLocalizedString(context)} - " +
                        "${data.airingTitle?.getLocalizedString(context)} " +
                        "(start: ${data.airingStart}, end: ${data.airingEnd})")
                Timber.d("\t${data.resolutionOptions.joinToString()}")
            }
        }

        return when (state) {
            is ConflictResolverVM.State.Loading -> {
                LoadingFragmentLeanback.create()
            }
            is ConflictResolverVM.State.Ready -> {
                // Gets no arguments here and receives no state from this call.
                ConflictResolverContentFragment()
            }
            is ConflictResolverVM.State.Error -> {
                val title = context.getString(R.string.common_recovery_title)
                val cancelText = context.getString(R.string.common_cancel)
                // The view model's class simple name is passed along with the error, next to the
                // recovery title and cancel label.
                ErrorFragment.create(state.error, viewModel.javaClass.simpleName,
                    title, cancelText).apply {
                    val goBackAction = NavUtil.createGoBackAction(backstack)
                    // Both bindings return disposables that are registered on this host fragment
                    // rather than on the error fragment.
                    val recoverDisposable = bindRecoverAction0(viewModel.reloadAction)
                    val cancelDisposable = bindCancelAction0(goBackAction)
                    this@ConflictResolverFragment.addDisposable(recoverDisposable)
                    this@ConflictResolverFragment.addDisposable(cancelDisposable)
                }

            }
        }

    }
}
