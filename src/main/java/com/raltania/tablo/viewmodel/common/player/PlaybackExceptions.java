/*
 * Converts errors raised during playback into UserExceptions with localized messages. Each
 * PlaybackException subtype gets its own message. A DeletedException naming exactly one
 * guide-channel path gets a channel-deleted message. WAMP call errors are wrapped so that they
 * show the generic playback error. Everything else goes to UserExceptions.fromException.
 */
package com.raltania.tablo.viewmodel.common.player;

import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.api.wamp.WampSession;
import com.raltania.tablo.model.exceptions.api.DeletedException;
import com.raltania.tablo.model.exceptions.api.InvalidResponseException;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.player.PlaybackException;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.List;

public final class PlaybackExceptions {
    public static UserException fromException(final Throwable exception) {
        if (exception instanceof PlaybackException) {
            return fromPlaybackException((PlaybackException) exception);
        } else if (exception instanceof DeletedException) {
            return fromDeletedException((DeletedException) exception);
        } else if (exception instanceof WampSession.CallError) {
            // The call error is wrapped as the cause of an InvalidResponseException inside a
            // WrappedAPIException. It therefore reaches the WrappedAPIException branch and shows
            // the playback error message, with the original error still in the cause chain.
            return fromPlaybackException(
                    new PlaybackException.WrappedAPIException(
                            new InvalidResponseException("Wamp Call Error", exception)
                    )
            );
        } else {
            return UserExceptions.fromException(exception);
        }
    }

    private static UserException fromPlaybackException(final PlaybackException exception) {
        // Each known subtype maps to one message. DiskError is the only one that also adds an
        // explanation.
        if (exception instanceof PlaybackException.DiskUnavailable) {
            return new UserException(new LocalizedString(R.string.player_error_no_disk_available), exception);
        } else if (exception instanceof PlaybackException.NoVideo) {
            return new UserException(new LocalizedString(R.string.player_error_no_video), exception);
        } else if (exception instanceof PlaybackException.NoTunerAvailable) {
            return new UserException(new LocalizedString(R.string.player_error_no_tuner_available), exception);
        } else if (exception instanceof PlaybackException.TunerOffline) {
            return new UserException(new LocalizedString(R.string.player_error_tuner_offline), exception);
        } else if (exception instanceof PlaybackException.NoSignalLock) {
            return new UserException(new LocalizedString(R.string.player_error_no_signal_lock), exception);
        } else if (exception instanceof PlaybackException.DiskDriveFull) {
            return new UserException(new LocalizedString(R.string.player_error_disk_drive_full), exception);
        } else if (exception instanceof PlaybackException.DiskError) {
            return new UserException(new LocalizedString(R.string.player_error_disk_error),
                                     new LocalizedString(R.string.player_error_disk_explanation),
                                     exception);
        } else if (exception instanceof PlaybackException.WrappedAPIException) {
            return new UserException(new LocalizedString(R.string.player_error_playback_error), exception);
        } else {
            // A subtype not listed above throws IllegalArgumentException instead of producing a
            // message, so each new subtype needs its own branch.
            throw new IllegalArgumentException("Unknown PlaybackException: " + exception);
        }
    }

    private static UserException fromDeletedException(final DeletedException exception) {
        final List<NormalizedPath> deletedPaths = exception.getDeletedPaths();

        // Special handling applies only when exactly one path was deleted. An empty list or
        // several paths fall back to the general conversion.
        if (deletedPaths.size() != 1) {
            return UserExceptions.fromException(exception);
        }

        final NormalizedPath recordingPath = deletedPaths.get(0);

        // The single path gets the channel message only when its path component starts with the
        // guide-channel prefix. Any other kind of path falls back to the general conversion.
        if (recordingPath.getPathComponent().startsWith(ObjectKind.GUIDE_CHANNEL.getPrefix())) {
            return new UserException(new LocalizedString(R.string.player_error_channel_deleted), exception);
        } else {
            return UserExceptions.fromException(exception);
        }
    }
}
