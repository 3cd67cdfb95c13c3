/*
 * Describes the Scheduling settings section, whose ViewData holds two on/off recording options,
 * skip duplicates and extend live recordings, each next to the toggle action that flips it. The
 * section wraps one ViewData and hands it out through the base getViewData. Equality and hashing
 * of the section defer to that ViewData, which looks only at the two flags.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections;

import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleDontRecordDuplicatesAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleExtendLiveRecordingsAction;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public final class SchedulingSection extends SettingsSection<SchedulingSection.ViewData> {

    public SchedulingSection(ViewData viewData) {
        super(viewData);
    }

    @Override
    public Localizable getSectionTitle() {
        return new LocalizedString("Scheduling");
    }

    /**
     * Immutable: fields are final and assigned once, so a changed setting needs a new ViewData.
     */
    public static final class ViewData {

        private final ToggleDontRecordDuplicatesAction mToggleDontRecordDuplicatesAction;
        private final boolean mDontRecordDuplicatesEnabled;
        private final ToggleExtendLiveRecordingsAction mToggleExtendLiveRecordingsAction;
        private final boolean mExtendLiveRecordingsEnabled;

        public ViewData(ToggleDontRecordDuplicatesAction toggleDontRecordDuplicatesAction,
                        boolean dontRecordDuplicatesEnabled,
                        ToggleExtendLiveRecordingsAction toggleExtendLiveRecordingsAction,
                        boolean extendLiveRecordingsEnabled) {
            mToggleDontRecordDuplicatesAction = toggleDontRecordDuplicatesAction;
            mDontRecordDuplicatesEnabled = dontRecordDuplicatesEnabled;
            mToggleExtendLiveRecordingsAction = toggleExtendLiveRecordingsAction;
            mExtendLiveRecordingsEnabled = extendLiveRecordingsEnabled;
        }

        public ToggleDontRecordDuplicatesAction getToggleDontRecordDuplicatesAction() {
            return mToggleDontRecordDuplicatesAction;
        }

        public boolean isDontRecordDuplicatesEnabled() {
            return mDontRecordDuplicatesEnabled;
        }

        public ToggleExtendLiveRecordingsAction getToggleExtendLiveRecordingsAction() {
            return mToggleExtendLiveRecordingsAction;
        }

        public boolean isExtendLiveRecordingsEnabled() {
            return mExtendLiveRecordingsEnabled;
        }

        /**
         * Only the two booleans are compared and the toggle actions are left out, so two ViewData
         * with equal flags are equal even when their actions differ.
         */
        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            ViewData viewData = (ViewData) o;

            if(mDontRecordDuplicatesEnabled != viewData.mDontRecordDuplicatesEnabled) return false;
            if(mExtendLiveRecordingsEnabled != viewData.mExtendLiveRecordingsEnabled) return false;

            return true;
        }

        /**
         * Matches equals by hashing only the flags, each counted as 1 or 0: the first is
         * multiplied by 31 and the second added, so (true, true) gives 32, (true, false) 31,
         * (false, true) 1 and (false, false) 0.
         */
        @Override
        public int hashCode() {
            int result = (mDontRecordDuplicatesEnabled ? 1 : 0);
            result = 31 * result + (mExtendLiveRecordingsEnabled ? 1 : 0);
            return result;
        }

        /**
         * Prints the two flags only; the actions do not appear.
         */
        @Override
        public String toString() {
            return "ViewData{" +
                    "mDontRecordDuplicatesEnabled=" + mDontRecordDuplicatesEnabled +
                    ", mExtendLiveRecordingsEnabled=" + mExtendLiveRecordingsEnabled +
                    '}';
        }
    }

}
