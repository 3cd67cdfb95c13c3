/*
 * Turns recording errors into UserException values that carry a localized message for display.
 * fromRecordingFailedError maps a RecordingFailedError constant to its message string, and
 * Status.fromRecordedAiring uses it to build the Failed status. fromException passes any other
 * throwable on to UserExceptions.
 */
package com.raltania.tablo.viewmodel.recordings.airingdetails;

import com.raltania.tablo.model.objects.recorded.RecordingFailedError;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public final class RecordedAiringExceptions {

    public static UserException fromRecordingFailedError(RecordingFailedError error) {
        LocalizedString message = messageForRecordingFailedError(error);
        return new UserException(message);
    }

    /**
     * Delegates unchanged, so any throwable gets the same handling as elsewhere in the app.
     */
    public static UserException fromException(Throwable error) {
        return UserExceptions.fromException(error);
    }

    /**
     * Ten constants have messages; any other constant reaches the default and throws
     * IllegalArgumentException with its name, so a new enum constant needs a case here. A null
     * error throws NullPointerException at the switch.
     */
    private static LocalizedString messageForRecordingFailedError(RecordingFailedError error) {
        switch (error) {
            case HARD_DRIVE_NOT_CONNECTED:
                return new LocalizedString(R.string.recording_failed_error_no_disk_available);
            case HARD_DRIVE_FULL:
                return new LocalizedString(R.string.recording_failed_error_disk_full);
            case TUNER_UNAVAILABLE:
                return new LocalizedString(R.string.recording_failed_no_tuner_available);
            case TUNER_OFFLINE:
                return new LocalizedString(R.string.recording_failed_tuner_offline);
            case SIGNAL_TOO_WEAK:
                return new LocalizedString(R.string.recording_failed_no_signal_lock);
            case INTERNAL_ERROR:
                return new LocalizedString(R.string.recording_failed_internal_error);
            case NETWORK_ERROR:
                return new LocalizedString(R.string.recording_failed_network_error);
            case DISK_ERROR:
                return new LocalizedString(R.string.recording_failed_disk_error);
            case LOCAST_AUTHENTICATION_ERROR:
                return new LocalizedString(R.string.recording_failed_locast_authentication_error);
            case LOCAST_NETWORK_ERROR:
                return new LocalizedString(R.string.recording_failed_locast_network_error);
            default:
                throw new IllegalArgumentException("Unrecognized case for recording failed error: " + error.name());
        }
    }
}
