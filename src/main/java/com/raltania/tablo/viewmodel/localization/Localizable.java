/*
 * A Serializable source of display text resolved against an Android Context.
 */
package com.raltania.tablo.viewmodel.localization;

import android.content.Context;

import java.io.Serializable;

public interface Localizable extends Serializable {
    String getLocalizedString(Context context);
}
