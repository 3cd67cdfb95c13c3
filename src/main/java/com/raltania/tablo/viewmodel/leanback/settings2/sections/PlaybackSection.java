/*
 * Describes the Playback settings section: its title and a ViewData snapshot that pairs each of
 * two audio settings, surround sound passthrough and PCM volume mode, with the action that updates
 * it. The section is built from a finished ViewData and exposes it through the base class
 * getViewData. Equality of two sections reduces to equality of their ViewData, so all four fields
 * decide whether the section changed.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections;

import com.raltania.tablo.viewmodel.common.player.PlayerPreferences;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdatePCMVolumeModeAction;
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateSurroundSoundPassthroughAction;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

public final class PlaybackSection extends SettingsSection<PlaybackSection.ViewData> {

    public PlaybackSection(ViewData viewData) {
        super(viewData);
    }

    @Override
    public Localizable getSectionTitle() {
        // A new LocalizedString is made on every call, and the base toString also calls this
        // method.
        return new LocalizedString("Playback");
    }

    /**
     * Immutable holder: all four fields are final and set once in the constructor, with no
     * setters.
     */
    public static final class ViewData {

        private final UpdateSurroundSoundPassthroughAction mUpdateSurroundSoundPassthroughAction;
        private final PlayerPreferences.SurroundSoundPassthrough mSurroundSoundPassthroughValue;
        private final UpdatePCMVolumeModeAction mUpdatePCMVolumeModeAction;
        private final PlayerPreferences.PCMVolumeMode mPCMVolumeModeValue;

        public ViewData(UpdateSurroundSoundPassthroughAction updateSurroundSoundPassthroughAction,
                        PlayerPreferences.SurroundSoundPassthrough surroundSoundPassthroughValue,
                        UpdatePCMVolumeModeAction updatePCMVolumeModeAction,
                        PlayerPreferences.PCMVolumeMode PCMVolumeModeValue) {
            mUpdateSurroundSoundPassthroughAction = updateSurroundSoundPassthroughAction;
            mSurroundSoundPassthroughValue = surroundSoundPassthroughValue;
            mUpdatePCMVolumeModeAction = updatePCMVolumeModeAction;
            mPCMVolumeModeValue = PCMVolumeModeValue;
        }

        public UpdateSurroundSoundPassthroughAction getUpdateSurroundSoundPassthroughAction() {
            return mUpdateSurroundSoundPassthroughAction;
        }

        public PlayerPreferences.SurroundSoundPassthrough getSurroundSoundPassthroughValue() {
            return mSurroundSoundPassthroughValue;
        }

        public UpdatePCMVolumeModeAction getUpdatePCMVolumeModeAction() {
            return mUpdatePCMVolumeModeAction;
        }

        public PlayerPreferences.PCMVolumeMode getPCMVolumeModeValue() {
            return mPCMVolumeModeValue;
        }

        /**
         * The two actions are compared with equals, so both must be non-null or a
         * NullPointerException is thrown. The two current values are compared by reference with
         * !=, so two ViewData match only when they hold the very same value objects.
         */
        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            ViewData viewData = (ViewData) o;

            if(!mUpdateSurroundSoundPassthroughAction.equals(viewData.mUpdateSurroundSoundPassthroughAction))
                return false;
            if(!mUpdatePCMVolumeModeAction.equals(viewData.mUpdatePCMVolumeModeAction)) return false;
            if(mSurroundSoundPassthroughValue != viewData.mSurroundSoundPassthroughValue)
                return false;
            if(mPCMVolumeModeValue != viewData.mPCMVolumeModeValue) return false;

            return true;
        }

        /**
         * Folds the four hashes with the usual multiply-by-31 step, in the same field order that
         * equals checks them; any null field throws here.
         */
        @Override
        public int hashCode() {
            int result = mUpdateSurroundSoundPassthroughAction.hashCode();
            result = 31 * result + mUpdatePCMVolumeModeAction.hashCode();
            result = 31 * result + mSurroundSoundPassthroughValue.hashCode();
            result = 31 * result + mPCMVolumeModeValue.hashCode();
            return result;
        }

    }

}
