/*
 * Builds list-style alert dialogs from titled options and wraps a proceed/cancel pair of them as
 * an RxJava Single. createDialog inflates a custom header, applies the Benton Sans fonts, lists
 * each option's title, and sends a tap to that option's action. requestConfirmation builds two
 * options whose actions push true or false into a subject and dismiss the dialog, then returns the
 * subject's first value. Rows appear in the order of the options list, and the tapped position
 * indexes back into it.
 */
package com.raltania.tablo.ui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.common.collect.Lists;
import com.raltania.common.HtmlCompat;
import com.raltania.tablo.ui.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;

import timber.log.Timber;

public class DialogUtil {
    /**
     * Default dismiss callback for the overloads that take none.
     */
    private static final Runnable NO_OP = () -> {
    };

    public DialogUtil() {
    }

    public static AlertDialog createDialog(Context context, String title, String message, List<DialogUtil.DialogOption> options, final int initialFocusIndex) {
        return createDialog(context, title, message, options, initialFocusIndex, NO_OP);
    }

    public static AlertDialog createDialog(Context context, String title, String message, final List<DialogUtil.DialogOption> options, final int initialFocusIndex, final Runnable onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View titleView = LayoutInflater.from(context).inflate(R.layout.view_dialog_header, null);
        Typeface bentonSansBold = ResourcesCompat.getFont(context, R.font.bentonsans_bold);
        Typeface bentonSansBook = ResourcesCompat.getFont(context, R.font.bentonsans_book);
        TextView titleTextView = titleView.findViewById(R.id.title);
        // Title and message are parsed as HTML, so markup in them is rendered rather than shown
        // literally.
        titleTextView.setText(HtmlCompat.fromHtml(title));
        titleTextView.setTypeface(bentonSansBold);
        TextView messageTextView = titleView.findViewById(R.id.message);
        messageTextView.setText(HtmlCompat.fromHtml(message));
        messageTextView.setTypeface(bentonSansBook);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.view_dialog_button);
        for (DialogUtil.DialogOption option : options) {
            adapter.add(option.getTitle());
        }

        builder.setCustomTitle(titleView)
                .setSingleChoiceItems(adapter, options.size() - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // which is the tapped row's position, so options and adapter rows must
                            // stay in the same order. Any error from the action, including an
                            // out-of-range index, is logged and swallowed, and this path does not
                            // dismiss the dialog itself.
                            DialogUtil.DialogOption selectedOption = options.get(which);
                            selectedOption.getAction().accept(dialog, which);
                        } catch (Throwable e) {
                            Timber.e(e, "Error selecting option.");
                        }

                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether an option's action closed the dialog or it was
                // closed another way.
                if (onDismiss != null) {
                    onDismiss.run();
                }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Focus and row fonts are applied on show rather than after create. Only rows
                // already present as list children get the font, and each must be a TextView,
                // which the view_dialog_button layout has to supply.
                ListView listView = dialog.getListView();
                listView.setSelection(initialFocusIndex);
                for (int i = 0; i < listView.getChildCount(); i++){
                    TextView view = (TextView) listView.getChildAt(i);
                    view.setTypeface(bentonSansBook);
                }
            }
        });
        return dialog;
    }

    public static Single<Boolean> requestConfirmation(Context context, String title, String message) {
        // Defaults: proceed and cancel text come from resources, focus starts on index 0 (the
        // proceed option), and there is no dismiss callback.
        return requestConfirmation(context, title, message, context.getString(R.string.common_proceed), context.getString(R.string.common_cancel), 0, NO_OP);
    }

    public static Single<Boolean> requestConfirmation(Context context, String title, String message, final int initialFocusIndex) {
        return requestConfirmation(context, title, message, context.getString(R.string.common_proceed), context.getString(R.string.common_cancel), initialFocusIndex, NO_OP);
    }

    public static Single<Boolean> requestConfirmation(Context context, String title, String message, final int initialFocusIndex, final Runnable onDismiss) {
        return requestConfirmation(context, title, message, context.getString(R.string.common_proceed), context.getString(R.string.common_cancel), initialFocusIndex, onDismiss);
    }

    public static Single<Boolean> requestConfirmation(Context context, String title, String message, String proceedText, String cancelText, final int initialFocusIndex) {
        return requestConfirmation(context, title, message, proceedText, cancelText, initialFocusIndex, NO_OP);
    }

    public static Single<Boolean> requestConfirmation(final Context context, final String title, final String message, final String proceedText, final String cancelText, final int initialFocusIndex, final Runnable onDismiss) {
        // Deferred so each subscription builds and shows its own dialog, and subscribed on the
        // Android main thread, where the dialog is created and shown.
        return Single.defer(new Supplier<SingleSource<Boolean>>() {
            public SingleSource<Boolean> get() throws Exception {
                final BehaviorSubject<Boolean> resultSubject = BehaviorSubject.create();
                // Each action emits its answer before dismissing and completing, so firstOrError
                // succeeds with that answer. If the dialog is dismissed without either option
                // being tapped, nothing is emitted and the Single does not terminate.
                BiConsumer proceed = new BiConsumer<DialogInterface, Integer>() {
                    public void accept(DialogInterface dialog, Integer which) throws Exception {
                        resultSubject.onNext(true);
                        dialog.dismiss();
                        resultSubject.onComplete();
                    }
                };
                BiConsumer<DialogInterface, Integer> cancel = new BiConsumer<DialogInterface, Integer>() {
                    public void accept(DialogInterface dialog, Integer which) throws Exception {
                        resultSubject.onNext(false);
                        dialog.dismiss();
                        resultSubject.onComplete();
                    }
                };
                // Proceed is index 0 and cancel index 1; initialFocusIndex and the checked last
                // item both refer to these positions.
                List<DialogUtil.DialogOption> options = Lists.newArrayList(new DialogUtil.DialogOption[]{new DialogUtil.DialogOption(proceedText, proceed), new DialogUtil.DialogOption(cancelText, cancel)});
                AlertDialog dialog = DialogUtil.createDialog(context, title, message, options, initialFocusIndex, onDismiss);
                dialog.show();
                return resultSubject.firstOrError();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Pairs a row label with the action run when that row is tapped; the action receives the
     * dialog and the tapped position.
     */
    public static class DialogOption {
        private String mTitle;
        private BiConsumer<DialogInterface, Integer> mAction;

        public DialogOption(String title, BiConsumer<DialogInterface, Integer> action) {
            mTitle = title;
            mAction = action;
        }

        public String getTitle() {
            return mTitle;
        }

        public BiConsumer<DialogInterface, Integer> getAction() {
            return mAction;
        }
    }
}
