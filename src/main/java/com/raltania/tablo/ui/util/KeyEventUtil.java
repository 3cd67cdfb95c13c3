/*
 * Classifies remote and gamepad key codes into navigation, click, back and play groups, and maps
 * them to UI sound effects. Most checks come in several forms: a raw key code, a KeyEvent, or a
 * key code or event plus an expected action. The action forms also require the event's action to
 * match.
 */
package com.raltania.tablo.ui.util;

import android.view.KeyEvent;
import android.view.SoundEffectConstants;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;

public class KeyEventUtil {
    /**
     * Only the four D-pad arrows count; DPAD_CENTER is a click, not navigation.
     */
    public static boolean isNavPress(int keyCode) {
        return isHorizontalNavPress(keyCode) || isVerticalNavPress(keyCode);
    }

    public static boolean isKeyUp(KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_UP;
    }

    public static boolean isKeyDown(KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN;
    }

    public static boolean isClick(KeyEvent event, int action) {
        return isClick(event.getKeyCode(), event.getAction(), action);
    }

    /**
     * Both must hold: a click key arriving with ACTION_UP when ACTION_DOWN is expected returns
     * false.
     */
    public static boolean isClick(int keyCode, int currentAction, int expectedAction) {
        return isClick(keyCode) && currentAction == expectedAction;
    }

    public static boolean isClick(KeyEvent event) {
        return isClick(event.getKeyCode());
    }

    public static boolean isBack(KeyEvent event, int action) {
        return isBack(event.getKeyCode(), event.getAction(), action);
    }

    public static boolean isBack(int keyCode, int currentAction, int expectedAction) {
        return isBack(keyCode) && currentAction == expectedAction;
    }

    public static boolean isBack(KeyEvent event) {
        return isBack(event.getKeyCode());
    }

    public static boolean isPlayableKey(KeyEvent event, int action) {
        return isPlayableKey(event.getKeyCode(), event.getAction(), action);
    }

    public static boolean isPlayableKey(int keyCode, int currentAction, int expectedAction) {
        return isPlayableKey(keyCode) && currentAction == expectedAction;
    }

    public static Optional<Integer> soundEffectConstantForKey(KeyEvent event) {
        return soundEffectConstantForKey(event.getKeyCode());
    }

    @NonNull
    public static Optional<Integer> soundEffectConstantForKey(int keyCode) {
        // Arrows map to their directional sounds. Any other key gets CLICK if it is a back or
        // click key, so BACK and DPAD_CENTER both click; everything else, such as a media play
        // key, yields absent.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return Optional.of(SoundEffectConstants.NAVIGATION_LEFT);
            case KeyEvent.KEYCODE_DPAD_UP:
                return Optional.of(SoundEffectConstants.NAVIGATION_UP);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return Optional.of(SoundEffectConstants.NAVIGATION_RIGHT);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return Optional.of(SoundEffectConstants.NAVIGATION_DOWN);

            default:
                if(isBack(keyCode) || isClick(keyCode)) {
                    return Optional.of(SoundEffectConstants.CLICK);
                }
                return Optional.absent();
        }
    }

    public static boolean isBack(int keyCode) {
        // Gamepad B is treated like the system back key.
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B;
    }

    /**
     * Covers gamepad A, start and right-thumb buttons as well as D-pad center, space and enter.
     */
    public static boolean isClick(int keyCode) {
        return
            keyCode == KeyEvent.KEYCODE_BUTTON_A ||
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_SPACE ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR ||
            keyCode == KeyEvent.KEYCODE_BUTTON_START;
    }

    public static boolean isHorizontalNavPress(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    public static boolean isPlayableKey(int keyCode) {
        // Only the combined play/pause key and the plain play key count; pause or stop alone do
        // not.
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY;
    }

    public static boolean isVerticalNavPress(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
    }
}
