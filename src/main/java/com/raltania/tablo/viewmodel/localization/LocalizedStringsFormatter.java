/*
 * Builds display text by resolving a format Localizable and each argument Localizable against the
 * same Context, then filling the resolved arguments into the resolved format string.
 */
package com.raltania.tablo.viewmodel.localization;

import android.content.Context;

import com.raltania.common.utils.HashUtil;

import java.util.Arrays;

public class LocalizedStringsFormatter implements Localizable {

    private Localizable mFormatString;
    private Localizable[] mLocalizedStrings;

    public LocalizedStringsFormatter(Localizable formatString, Localizable... localizedStrings) {
        mFormatString     = formatString;
        mLocalizedStrings = localizedStrings;
    }

    public Localizable getFormatString() {
        return mFormatString;
    }

    public Localizable[] getLocalizedStrings() {
        return mLocalizedStrings;
    }

    @Override
    public String getLocalizedString(Context context) {
        // Each argument is resolved to a String first; e.g. format "%1$s at %2$s" with arguments
        // resolving to "News" and "8 PM" yields "News at 8 PM".
        String[] strings = new String[mLocalizedStrings.length];
        for (int i = 0; i < mLocalizedStrings.length; i++) strings[i] = mLocalizedStrings[i].getLocalizedString(context);

        return String.format(mFormatString.getLocalizedString(context), (Object[])strings);
    }

    /**
     * Equality and hash both go through each nested Localizable's own equals and hashCode, element
     * by element for the arguments.
     */
    @Override
    public int hashCode() {
        return HashUtil.combine(mFormatString.hashCode(), Arrays.hashCode(mLocalizedStrings));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LocalizedStringsFormatter)) return false;

        LocalizedStringsFormatter formatter = (LocalizedStringsFormatter)other;

        return (    mFormatString.equals(formatter.mFormatString))
                && (Arrays.equals(mLocalizedStrings, formatter.mLocalizedStrings));
    }
}
