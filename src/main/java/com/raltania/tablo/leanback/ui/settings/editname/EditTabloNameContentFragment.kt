/*
 * Shows the name editor and saves its result. On each start it fills the view with the name from
 * the first Editing state, then sets a listener on the view. Confirming runs the view model's
 * update action and goes back when that reports back on the main thread, while dismissing goes
 * back at once. Both the prefill and any save are held in one CompositeDisposable made in onStart.
 * That disposable and the listener are both cleared in onStop.
 */
package com.raltania.tablo.leanback.ui.settings.editname

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.LeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.widgets.StyledEditText
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.settings2.EditTabloNameVM
import com.raltania.tablo.viewmodel.leanback.settings2.EditTabloNameVM.State
import com.zhuinden.simplestack.Backstack
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject

/**
 * Content fragment that inflates the [EditTabloNameView] and saves the entered name,
 * going back once the update completes or the input is dismissed.
 */
class EditTabloNameContentFragment : LeanbackFragment() {

    /**
     * Set in onCreate. It is used only to go back after a save or a dismiss.
     */
    @Inject
    lateinit var backstack: Backstack

    private val viewModel: EditTabloNameVM by TabloViewModelProviderDelegate(EditTabloNameVM::class)

    private lateinit var mainView: EditTabloNameView
    /**
     * Non-null only between onStart and onStop. Saves started by confirm are added here so that
     * stopping cancels them.
     */
    private var disposable: CompositeDisposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so backstack is set before any lifecycle work
        // starts.
        LeanbackInjection.get().inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The inflatable layout's root must be an EditTabloNameView, or this cast throws
        // ClassCastException.
        mainView = inflater.inflate(R.layout.leanback_view_edit_tablo_name_fragment_inflatable, container,
                false) as EditTabloNameView

        return mainView
    }

    override fun onStart() {
        super.onStart()
        // With take(1), only the first Editing state after each start writes the name. Later
        // Editing emissions don't overwrite what the user is typing.
        disposable = compositeDisposable {
            +viewModel.state
                    .filter { it is State.Editing }
                    .map { it as State.Editing }
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .safeSubscribe {
                        mainView.name = it.name
                    }
        }

        mainView.inputListener = object: StyledEditText.Listener {

            override fun onTextChanged(text: CharSequence) = Unit

            override fun onConfirm(text: CharSequence) {

                // Sends the text as entered, with no trimming, and navigates back only when the
                // action's result arrives on the main thread.
                val disposable: Disposable = viewModel.updateNameAction.execute(text.toString())
                        .observeOn(AndroidSchedulers.mainThread())
                        .safeSubscribe({
                            backstack.goBack()
                        })

                // Tracking it in the composite ties the save to the start and stop span.
                this@EditTabloNameContentFragment.disposable?.add(disposable)
            }

            override fun onDismiss() {
                backstack.goBack()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancels both the prefill and a pending save. Nulling it means the next onStart builds a
        // fresh composite.
        disposable?.dispose()
        disposable = null

        // Detaching the listener keeps confirm or dismiss from triggering navigation while
        // stopped.
        mainView.inputListener = null
    }

}
