/*
 * Shows a list of selectable items in a leanback dialog and reports the user's choice, either
 * directly through show or as an RxJava Observable through rxSelect and rxMultiSelect. The title,
 * message, caption and size builder calls only record values in a Config copy, and onCreate
 * applies them, so they must be called before the dialog is first shown. Items, selection and the
 * click listener all pass through to the adapter of the lazily built view. Companion helpers build
 * two-option confirmations and one-button messages on top of rxSelect and show.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.annotation.DimenRes
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.dpToPx
import com.raltania.tablo.ui.extensions.fromHtml
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class SelectItemDialog @JvmOverloads constructor(
    context: Context,
    fullscreen: Boolean = true
) : StyledDialog(context, fullscreen) {
    /**
     * Created on first access, which happens in init through setContentView, so the view exists
     * before any property below is touched.
     */
    val view: SelectItemDialogView by lazy { SelectItemDialogView(context) }

    private data class Config(
        val title: CharSequence? = null,
        val message: CharSequence? = null,
        val caption: CharSequence? = null,
        val width: Int? = null,
        val height: Int? = null
    )

    /**
     * Each builder call replaces this with a modified copy, and only onCreate reads it.
     */
    private var config = Config()

    var items: List<SelectableItem>
        get() = view.itemAdapter.items
        set(value) {
            view.itemAdapter.items = value
        }

    var selectedItems: List<SelectableItem>
        get() = view.itemAdapter.selectedItems
        set(value) {
            view.itemAdapter.selectedItems = value
            if (value.isNotEmpty()) {
                // Matches by id, not by equality, and only the first selected item counts. For
                // example, with items [a, b, c] and a selection of [b, c], the list scrolls to
                // index 1. If no item shares the id, nothing scrolls.
                val selIndex = items.indexOfFirst { it.id == value.first().id }
                if (selIndex > -1) {
                    view.itemRecycler.smoothScrollToPosition(selIndex)
                }
            }
        }

    var onItemClickedListener: ((SelectableItem) -> Unit)?
        get() = view.itemAdapter.onItemClickedListener
        set(value) {
            view.itemAdapter.onItemClickedListener = value
        }

    init {
        setContentView(view)
    }

    fun setSelectedItem(item: SelectableItem) {
        selectedItems = listOf(item)
    }

    /**
     * Returns true whenever an item with the same id is listed. Focus is requested in a posted
     * runnable so the row's view holder can exist after the scroll starts. If
     * findViewHolderForAdapterPosition still yields null, focus stays where it is, but the method
     * still returns true.
     */
    fun requestItemFocus(item: SelectableItem): Boolean {
        val selIndex = items.indexOfFirst { it.id == item.id }
        if (selIndex > -1) {
            view.itemRecycler.smoothScrollToPosition(selIndex)
            view.itemRecycler.post {
                view.itemRecycler.findViewHolderForAdapterPosition(selIndex)?.itemView?.requestFocus()
            }
            return true
        }
        return false
    }

    /**
     * init runs first, so any click listener it sets is replaced. Any click or a cancel clears the
     * listener and dismisses the dialog.
     */
    fun show(init: SelectItemDialog.() -> Unit): SelectItemDialog {
        init(this)
        onItemClickedListener = {
            onItemClickedListener = null
            dismiss()
        }
        setOnCancelListener {
            onItemClickedListener = null
            dismiss()
        }
        show()
        return this
    }

    /**
     * Each subscription reruns init on this same dialog instance and shows it. A click emits the
     * item and completes, while a cancel completes with no value. Disposing cancels the dialog,
     * and the cancel listener's onComplete is then dropped by the already disposed emitter.
     * subscribeOn runs this block on the main thread.
     */
    fun rxSelect(init: SelectItemDialog.() -> Unit): Observable<SelectableItem> = Observable.create<SelectableItem> { emitter ->
        val dialog = this@SelectItemDialog
        init(dialog)
        dialog.onItemClickedListener = {
            dialog.onItemClickedListener = null
            dialog.dismiss()
            emitter.onNext(it)
            emitter.onComplete()
        }
        dialog.setOnCancelListener {
            dialog.onItemClickedListener = null
            dialog.dismiss()
            emitter.onComplete()
        }
        emitter.setDisposable(object : Disposable {
            override fun isDisposed(): Boolean = emitter.isDisposed

            override fun dispose() {
                dialog.onItemClickedListener = null
                dialog.cancel()
            }

        })
        dialog.show()
    }.subscribeOn(AndroidSchedulers.mainThread())

    fun rxMultiSelect(init: SelectItemDialog.() -> Unit): Observable<List<SelectableItem>> = Observable.create<List<SelectableItem>> { emitter ->
        val dialog = this@SelectItemDialog
        init(dialog)

        // Clicking toggles selection; the selection is emitted when the dialog is cancelled
        dialog.onItemClickedListener = {
            val list = dialog.view.itemAdapter.selectedItems.toMutableList()
            if (list.contains(it)) {
                // contains and remove use equals, not the id matching used elsewhere. For
                // GenericSelectableItem, equals compares id, label and item together.
                list.remove(it)
            } else {
                list.add(it)
            }
            dialog.view.itemAdapter.selectedItems = list
        }
        dialog.setOnCancelListener {
            dialog.onItemClickedListener = null
            dialog.dismiss()
            // Emits the adapter's selection at cancel time, which may be an empty list, so a
            // cancel always yields exactly one value before completing.
            emitter.onNext(dialog.view.itemAdapter.selectedItems)
            emitter.onComplete()
        }
        emitter.setDisposable(object : Disposable {
            override fun isDisposed(): Boolean = emitter.isDisposed

            override fun dispose() {
                dialog.onItemClickedListener = null
                dialog.cancel()
            }

        })
        dialog.show()
    }.subscribeOn(AndroidSchedulers.mainThread())

    /**
     * Runs when the dialog is first created. Text is passed through fromHtml, and width or height
     * are applied only if a builder call set them. Builder calls made after this point have no
     * effect on the display.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config.title?.let {
            view.title = it.fromHtml()
        }
        config.message?.let {
            view.message = it.fromHtml()
        }
        config.caption?.let {
            view.caption = it.fromHtml()
        }
        config.width?.let {
            setWidth(it)
        }
        config.height?.let {
            setHeight(it)
        }
    }

    @JvmOverloads
    fun title(@StringRes resId: Int? = null, title: CharSequence? = null) = this.apply {
        // Stores whatever resolveString returns for the resource id or the literal text.
        config = config.copy(title = resolveString(context, "title", resId, title))
    }

    @JvmOverloads
    fun message(@StringRes resId: Int? = null, message: CharSequence? = null) = this.apply {
        config = config.copy(message = resolveString(context, "message", resId, message))
    }

    @JvmOverloads
    fun caption(@StringRes resId: Int? = null, caption: CharSequence? = null) = this.apply {
        config = config.copy(caption = resolveString(context, "caption", resId, caption))
    }

    @JvmOverloads
    fun width(@DimenRes resId: Int? = null, px: Float? = null) = this.apply {
        // toInt truncates, so a px value of 300.7 is stored as 300.
        config = config.copy(width = resolveDimen(context, "width", resId, px).toInt())
    }

    @JvmOverloads
    fun height(@DimenRes resId: Int? = null, px: Float? = null) = this.apply {
        config = config.copy(height = resolveDimen(context, "height", resId, px).toInt())
    }

    /**
     * The id is what selection scrolling and requestItemFocus compare. item carries an optional
     * payload for the caller.
     */
    data class GenericSelectableItem(override val id: Any, override val label: String, val item: Any? = null) : SelectableItem

    interface SelectableItem {
        val id: Any
        val label: String
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createGenericItem(id: Any, label: String, item: Any? = null) = GenericSelectableItem(id, label, item)

        @JvmStatic
        fun createItemList(@SuppressLint("SupportAnnotationUsage") vararg items: SelectableItem) = items.toList()

        /**
         * Resolves the four strings and delegates to the String overload. Note that the heightDp
         * default here is 400, while that overload's default is 300.
         */
        @JvmStatic
        @JvmOverloads
        fun requestConfirmation(
            context: Context,
            @StringRes titleResId: Int,
            @StringRes messageResId: Int,
            @StringRes confirmLabelResId: Int,
            @StringRes cancelLabelResId: Int,
            widthDp: Int = 400,
            heightDp: Int = 400
        ): Observable<Boolean> = requestConfirmation(
            context,
            context.getString(titleResId),
            context.getString(messageResId),
            context.getString(confirmLabelResId),
            context.getString(cancelLabelResId),
            widthDp,
            heightDp
        )

        @JvmStatic
        @JvmOverloads
        @MainThread
        fun requestConfirmation(
            context: Context,
            title: String,
            message: String,
            confirmLabel: String,
            cancelLabel: String,
            widthDp: Int = 400,
            heightDp: Int = 300
        ): Observable<Boolean> = Observable.defer {
            val optConfirm = createGenericItem("option_ok", confirmLabel)
            val optCancel = createGenericItem("option_cancel", cancelLabel)

            SelectItemDialog(context, false)
                .rxSelect {
                    title(title = title)
                    message(message = message)
                    width(px = context.dpToPx(widthDp).toFloat())
                    height(px = context.dpToPx(heightDp).toFloat())
                    items = listOf(optConfirm, optCancel)
                    // Runs before show, so the posted focus request starts focus on the cancel
                    // option rather than confirm.
                    requestItemFocus(optCancel)
                }
                .filter { it is GenericSelectableItem }
                .map { it as GenericSelectableItem }
                .map { it.id == optConfirm.id }
                .defaultIfEmpty(false)
        }.subscribeOn(AndroidSchedulers.mainThread())

        @JvmStatic
        @JvmOverloads
        fun showMessage(
            context: Context,
            title: String,
            message: String,
            dismissLabel: String = context.getString(R.string.common_dismiss),
            widthDp: Int = 400,
            heightDp: Int = 300
        ) {
            // Returns nothing to the caller. Clicking the single option or cancelling dismisses
            // the dialog through the listeners set in show.
            val optDismiss = createGenericItem("option_dismiss", dismissLabel)
            SelectItemDialog(context, false).show {
                title(title = title)
                message(message = message)
                width(px = context.dpToPx(widthDp).toFloat())
                height(px = context.dpToPx(heightDp).toFloat())
                items = listOf(optDismiss)
                requestItemFocus(optDismiss)
            }
        }

    }
}
