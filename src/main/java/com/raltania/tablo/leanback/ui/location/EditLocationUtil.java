package com.raltania.tablo.leanback.ui.location;

import android.content.Context;

import com.raltania.tablo.leanback.R;

import java.util.Locale;

public class EditLocationUtil {
    // For reconciling various language/country settings to USA/Canada
    //
    // Many fields are limited to US and Canada, so
    // locales that don't fall into these categories
    // need to be normalized to one of these.
    public static String getLocalizedLocationType(Context context) {
        Locale locale = Locale.getDefault();

        // Exact match only: French Canadian or other Canadian variants differ from Locale.CANADA
        // and fall back to the US type.
        if (Locale.CANADA.equals(locale)) {
            return context.getString(R.string.edit_location_location_type_ca);
        }
        else {
            return context.getString(R.string.edit_location_location_type_us);
        }
    }
}
