package com.raltania.tablo.leanback.ui.common.keycombo;

import android.view.KeyEvent;

/**
 * The combos the leanback activity installs.
 *
 * The shipped key sequences are hidden in the original code and are not reproduced here: these are
 * placeholder sequences, made up for this build and not derived from anything.
 */
public final class KeyCombos {
    /**
     * All four combos are six keys long and all differ, so at most one of them can match the
     * latest presses.
     */
    private static final KeyComboDetector.KeyCombo ENABLE_RRS = new KeyComboDetector.KeyCombo("enableRRS",
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6);

    private static final KeyComboDetector.KeyCombo ENABLE_HDMI_SETTINGS = new KeyComboDetector.KeyCombo("enableHDMISettings",
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1);

    private static final KeyComboDetector.KeyCombo ENABLE_SUPPORT_MODE = new KeyComboDetector.KeyCombo("enableSupportMode",
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3);

    private static final KeyComboDetector.KeyCombo UPLOAD_LOGS = new KeyComboDetector.KeyCombo("uploadLogs",
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);

    /**
     * The constructor is private because this class only holds the shared combo instances.
     */
    private KeyCombos() {
    }

    /**
     * Each getter returns the same instance every time. uninstall relies on that, since combos are
     * matched by identity.
     */
    public static KeyComboDetector.KeyCombo getEnableRRS() {
        return ENABLE_RRS;
    }

    public static KeyComboDetector.KeyCombo getEnableHDMISettings() {
        return ENABLE_HDMI_SETTINGS;
    }

    public static KeyComboDetector.KeyCombo getEnableSupportMode() {
        return ENABLE_SUPPORT_MODE;
    }

    public static KeyComboDetector.KeyCombo getUploadLogs() {
        return UPLOAD_LOGS;
    }
}
