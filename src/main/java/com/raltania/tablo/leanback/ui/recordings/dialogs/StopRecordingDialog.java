/*
 * Builds a two-button dialog that asks the user to confirm stopping a recording and reports the
 * answer as a stream of booleans. The constructor builds the Dialog at once from the context, the
 * airing's display kind and its properties. Callers get it from getStopDialog, subscribe to
 * getTriggeredAction and show it. The stop button emits true and the cancel button emits false,
 * each followed by dismissing the dialog.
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

public class StopRecordingDialog {
    /**
     * A PublishSubject replays nothing, so a subscription made after a button press never sees
     * that answer.
     */
    private final PublishSubject<Boolean> mTriggeredAction = PublishSubject.create();
    private final Dialog mStopDialog;

    public StopRecordingDialog(@NonNull Context context, @NonNull RecordedAiringDetailsVM recordedAiringDetails, @NonNull Properties properties) {
        mStopDialog = create(context, recordedAiringDetails, properties);
    }

    @NonNull
    private Dialog create(@NonNull Context context, @NonNull RecordedAiringDetailsVM recordedAiringDetails, @NonNull Properties properties) {
        String title = String.format(
                context.getString(R.string.recording_stop_dialog_title_format),
                properties.getTitle()
        );

        String text = recordedAiringDetails.displayKind().getLocalizedString(context);
        // The airing's display kind, localized for this context, fills the message format
        // resource.
        String message = String.format(context.getString(R.string.recording_stop_dialog_message_format), text);

        String stopBtnText = context.getString(R.string.recording_stop_dialog_stop_button_text);
        String cancelBtnText = context.getString(R.string.recording_stop_dialog_cancel_button_text);

        // The which-button argument goes unused; the boolean sent depends only on which option's
        // lambda runs.
        BiConsumer<DialogInterface, Integer> stopAction = (dialog, whichButton) -> {
            mTriggeredAction.onNext(true);
            dialog.dismiss();
        };
        BiConsumer<DialogInterface, Integer> cancelAction = (dialog, whichButton) -> {
            mTriggeredAction.onNext(false);
            dialog.dismiss();
        };
        // The stop option comes first in the list and cancel second.
        return DialogUtil.createDialog(
                context,
                title,
                message,
                Lists.newArrayList(new DialogUtil.DialogOption(stopBtnText, stopAction), new DialogUtil.DialogOption(cancelBtnText, cancelAction)),
                0
        );
    }

    @NonNull
    public Dialog getStopDialog() {
        return mStopDialog;
    }

    @NonNull
    public Observable<Boolean> getTriggeredAction() {
        return mTriggeredAction;
    }
}
