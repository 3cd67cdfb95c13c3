package com.raltania.tablo.leanback.ui.common.keycombo;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Watches the key codes fed to onKeyDown and tells every listener when the latest presses end
 * with the key codes of an installed combo.
 */
public class KeyComboDetector {

    public interface Listener {
        void onComboDetected(String comboId, List<Integer> keyCodes);
    }

    public static final class KeyCombo {
        private final String mId;
        private final List<Integer> mKeyCodes;

        public KeyCombo(@NonNull String id, @NonNull Integer... keyCodes) {
            mId = id;
            mKeyCodes = Collections.unmodifiableList(Arrays.asList(keyCodes));
        }

        public String getId() {
            return mId;
        }

        public List<Integer> getKeyCodes() {
            return mKeyCodes;
        }
    }

    private final List<KeyCombo> mCombos = new ArrayList<>();
    private final List<Listener> mListeners = new ArrayList<>();
    private final List<Integer> mPressed = new ArrayList<>();

    /**
     * Keeps only as many recent presses as the longest installed combo needs. With no combos
     * installed, the buffer is emptied after every press.
     */
    public void onKeyDown(int keyCode) {
        mPressed.add(keyCode);
        int longest = 0;
        for (KeyCombo combo : mCombos) {
            longest = Math.max(longest, combo.getKeyCodes().size());
        }
        // For example, with six-key combos the seventh press drops the oldest one, so only the
        // latest six are compared.
        while (mPressed.size() > longest) {
            mPressed.remove(0);
        }

        // Combos are tried in install order, and only the first match fires.
        for (KeyCombo combo : new ArrayList<>(mCombos)) {
            List<Integer> keyCodes = combo.getKeyCodes();
            int start = mPressed.size() - keyCodes.size();
            // An empty combo never matches, and a combo longer than the buffer is skipped rather
            // than indexed below zero.
            if (keyCodes.isEmpty() || start < 0 || !mPressed.subList(start, mPressed.size()).equals(keyCodes)) {
                continue;
            }
            // The buffer is cleared before listeners run, so the same presses can never fire a
            // second combo.
            mPressed.clear();
            // Iterating a copy lets a listener add or remove listeners from inside its callback.
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onComboDetected(combo.getId(), keyCodes);
            }
            return;
        }
    }

    public void install(@NonNull KeyCombo combo) {
        // KeyCombo does not override equals, so only the same instance counts as already
        // installed.
        if (!mCombos.contains(combo)) {
            mCombos.add(combo);
        }
    }

    public void uninstall(@NonNull KeyCombo combo) {
        mCombos.remove(combo);
    }

    public void uninstallAll() {
        mCombos.clear();
        mPressed.clear();
    }

    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }
}
