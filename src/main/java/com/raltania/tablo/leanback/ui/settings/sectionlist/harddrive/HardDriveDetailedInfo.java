package com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive;

import androidx.annotation.NonNull;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

/**
 * Contains the content necessary to build a single section to show hard drive info in the
 * settings list
 */
public class HardDriveDetailedInfo {

    /** Base class to represent the state the drive can be in. */
    public abstract static class DriveState {

        /**
         * The private constructor means only the nested classes declared here can extend
         * DriveState, so the set of states is closed.
         */
        private DriveState() {
        }

        /**
         * Whether or not the drive state should show a message. This decides whether the drive
         * status is shown.
         */
        public boolean hasMessage() {
            // NotConnected and Ready carry no message, so they return false and the status row is
            // hidden for them.
            return this instanceof PendingFormat
                    || this instanceof Busy
                    || this instanceof Error;
        }

        /**
         * Unchecked cast to whatever type the caller expects; a wrong target type fails with
         * ClassCastException at the caller's assignment, not here.
         */
        public <T extends DriveState> T cast() {
            return (T) this;
        }

        /**
         * Drive is still waiting to be formatted. The user should accept the drive format
         * request in order to use the drive.
         */
        public static final class PendingFormat extends DriveState {

            private final Localizable mMessage;

            public PendingFormat(@NonNull Localizable message) {
                mMessage = message;
            }

            public Localizable getMessage() {
                return mMessage;
            }
        }

        /**
         * Drive is busy doing some operation on it. We can't use it right now, but it should
         * be usable in the future.
         */
        public static final class Busy extends DriveState {

            private final Localizable mReason;

            public Busy(@NonNull Localizable reason) {
                mReason = reason;
            }

            public Localizable getReason() {
                return mReason;
            }
        }

        /**
         * Drive experienced an error or is in an unexpected state.
         */
        public static final class Error extends DriveState {

            private final Localizable mMessage;

            public Error(@NonNull Localizable message) {
                mMessage = message;
            }

            public Localizable getMessage() {
                return mMessage;
            }
        }

        /**
         * A drive is not connected to the Tablo. It will not have any reported state.
         */
        public static final class NotConnected extends DriveState {
        }

        /**
         * A drive is ready and working properly.
         */
        public static final class Ready extends DriveState {
        }
    }

    private final boolean mConnected;
    private final DriveState mDriveState;
    private final String mName;
    private final HardDriveUsageInfo mUsageInfo;

    public HardDriveDetailedInfo(@NonNull Drive driveObject) {
        this(
                driveObject.isConnected(),
                driveObject.getFormatState(),
                driveObject.getBusyState(),
                driveObject.getName(),
                driveObject.getCapacityMB(),
                driveObject.getLimitMB(),
                driveObject.getUsageMB(),
                driveObject.getFreeMB());
    }

    public HardDriveDetailedInfo(boolean connected,
                                 Drive.FormatState formatState,
                                 Drive.BusyState busyState,
                                 String name,
                                 long capacityMB,
                                 long limitMB,
                                 long usageMB,
                                 long freeMB) {
        mConnected = connected;
        // The state is derived once at construction, so the object does not follow later changes
        // to the drive.
        mDriveState = driveStateFromInfo(connected, formatState, busyState);
        mName = name;
        mUsageInfo = new HardDriveUsageInfo(capacityMB, limitMB, usageMB, freeMB);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getName() {
        return mName;
    }

    public HardDriveUsageInfo getUsageInfo() {
        return mUsageInfo;
    }

    public DriveState getDriveState() {
        return mDriveState;
    }

    /**
     * Create the correct drive state representation from the info given.
     */
    private static DriveState driveStateFromInfo(boolean connected,
                                                 Drive.FormatState formatState,
                                                 Drive.BusyState busyState) {

        // Disconnection wins over every format or busy state, because a missing drive reports no
        // meaningful state.
        if (!connected) {
            return new DriveState.NotConnected();
        }

        // Check for pending formats
        switch (formatState) {
            // A declined format is shown the same as a pending one, still asking the user to
            // accept formatting.
            case PENDING:
            case DECLINED:
                return new DriveState.PendingFormat(
                        new LocalizedString(R.string.hard_drive_pending_format));
            case REFORMAT:
                return new DriveState.Error(
                        new LocalizedString(R.string.hard_drive_error_needs_reformat));
            case ERROR:
                return new DriveState.Error(
                        new LocalizedString(R.string.hard_drive_error_other));
        }

        // Check for busy states
        switch (busyState) {
            // Busy states are checked only after format states, so a drive that needs a reformat
            // shows the error even while it is formatting.
            case FORMATTING:
                return new DriveState.Busy(
                        new LocalizedString(R.string.hard_drive_busy_formatting));
            case MAINTENANCE:
                return new DriveState.Busy(
                        new LocalizedString(R.string.hard_drive_busy_disk_maintenance));
        }

        // Check for authorized + ready
        if (formatState == Drive.FormatState.AUTHORIZED
                && busyState == Drive.BusyState.READY) {
            return new DriveState.Ready();
        }

        // If we get here, the state is pretty broken
        return new DriveState.Error(new LocalizedString(R.string.hard_drive_error_other));
    }
}
