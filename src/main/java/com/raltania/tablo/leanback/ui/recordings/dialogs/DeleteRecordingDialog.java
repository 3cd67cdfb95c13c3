/*
 * Builds a two-button dialog that asks the user to confirm deleting a recording and reports the
 * answer as a stream of booleans. The constructor builds the Dialog at once from the context, the
 * airing's display kind and its properties. Callers get it from getDeleteDialog, subscribe to
 * getTriggeredAction and show it. The delete button emits true, the cancel button emits false, and
 * each then dismisses the dialog.
 */
package com.raltania.tablo.leanback.ui.recordings.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.DialogUtil;
import com.raltania.tablo.viewmodel.recordings.airingdetails.Properties;
import com.raltania.tablo.viewmodel.recordings.airingdetails.RecordedAiringDetailsVM;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class DeleteRecordingDialog {
    /**
     * A PublishSubject keeps no past values, so anyone who subscribes after a button press misses
     * that answer; subscribe before showing the dialog.
     */
    private final PublishSubject<Boolean> mTriggeredAction = PublishSubject.create();
    private final Dialog mDeleteDialog;

    public DeleteRecordingDialog(@NonNull Context context, @NonNull RecordedAiringDetailsVM recordedAiringDetails, @NonNull Properties properties) {
        mDeleteDialog = create(context, recordedAiringDetails, properties);
    }

    @NonNull
    private Dialog create(@NonNull Context context, @NonNull RecordedAiringDetailsVM recordedAiringDetails, @NonNull Properties properties) {
        // The title format resource is filled with the properties' title through String.format.
        String title = String.format(context.getString(R.string.recording_delete_dialog_title_format), properties.getTitle());

        String text = recordedAiringDetails.displayKind().getLocalizedString(context);
        String message = String.format(context.getString(R.string.recording_delete_dialog_message_format), text);

        String deleteBtnText = context.getString(R.string.recording_delete_dialog_delete_button_text);
        String cancelBtnText = context.getString(R.string.recording_delete_dialog_cancel_button_text);

        // The which-button index is ignored; each option has its own lambda, so the value sent
        // depends only on which option runs.
        BiConsumer<DialogInterface, Integer> deleteAction = (dialog, whichButton) -> {
            mTriggeredAction.onNext(true);
            dialog.dismiss();
        };
        BiConsumer<DialogInterface, Integer> cancelAction = (dialog, whichButton) -> {
            mTriggeredAction.onNext(false);
            dialog.dismiss();
        };
        // Options go in list order, delete first and cancel second.
        return DialogUtil.createDialog(
                context,
                title,
                message,
                Lists.newArrayList(new DialogUtil.DialogOption(deleteBtnText, deleteAction), new DialogUtil.DialogOption(cancelBtnText, cancelAction)),
                0
        );
    }

    @NonNull
    public Observable<Boolean> getTriggeredAction() {
        return mTriggeredAction;
    }

    @NonNull
    public Dialog getDeleteDialog() {
        return mDeleteDialog;
    }
}
