/*
 * Describes the Storage settings section, whose ViewData reports the attached drives, whether
 * auto-delete is on, whether a format is needed or underway, and the action that toggles
 * auto-delete. Equality of sections comes from this ViewData, which compares every one of its five
 * fields.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections;

import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleAutoDeleteAction;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.List;

public final class StorageSection extends SettingsSection<StorageSection.ViewData> {

    public StorageSection(ViewData viewData) {
        super(viewData);
    }

    @Override
    public Localizable getSectionTitle() {
        return new LocalizedString("Storage");
    }

    public static final class ViewData {
        /**
         * Kept as the list passed to the constructor, so later changes to that list show through
         * getHardDrives and alter equals and hashCode.
         */
        private final List<Drive> mHardDrives;
        private final boolean mAutoDeleteEnabled;
        private final boolean mRequiresFormat;
        private final boolean mIsFormatting;
        private final ToggleAutoDeleteAction mToggleAutoDeleteAction;

        public ViewData(List<Drive> hardDrives,
                        boolean autoDeleteEnabled,
                        boolean requiresFormat,
                        boolean isFormatting,
                        ToggleAutoDeleteAction toggleAutoDeleteAction) {
            mHardDrives = hardDrives;
            mAutoDeleteEnabled = autoDeleteEnabled;
            mRequiresFormat = requiresFormat;
            mIsFormatting = isFormatting;
            mToggleAutoDeleteAction = toggleAutoDeleteAction;
        }

        public List<Drive> getHardDrives() {
            return mHardDrives;
        }

        public boolean isAutoDeleteEnabled() {
            return mAutoDeleteEnabled;
        }

        public boolean requiresFormat() {
            return mRequiresFormat;
        }

        public boolean isFormatting() {
            return mIsFormatting;
        }

        public ToggleAutoDeleteAction getToggleAutoDeleteAction() {
            return mToggleAutoDeleteAction;
        }

        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            ViewData viewData = (ViewData) o;

            // Flags are compared first. The drive list then uses List.equals, which matches
            // element by element in order, so the same drives in a different order are unequal.
            // The action must be non-null.
            if(mAutoDeleteEnabled != viewData.mAutoDeleteEnabled) return false;
            if(mRequiresFormat!= viewData.mRequiresFormat) return false;
            if(mIsFormatting != viewData.mIsFormatting) return false;
            if(!mHardDrives.equals(viewData.mHardDrives)) return false;
            if(!mToggleAutoDeleteAction.equals(viewData.mToggleAutoDeleteAction)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, folded with the multiply-by-31 step and booleans as
            // 1 or 0: with a list hash of 2, auto-delete true, format needed false, formatting
            // true and an action hash of 5, the steps give 2, 63, 1953, 60544, then 1876869.
            int result = mHardDrives.hashCode();
            result = 31 * result + (mAutoDeleteEnabled ? 1 : 0);
            result = 31 * result + (mRequiresFormat ? 1 : 0);
            result = 31 * result + (mIsFormatting ? 1 : 0);
            result = 31 * result + mToggleAutoDeleteAction.hashCode();
            return result;
        }
    }

}
