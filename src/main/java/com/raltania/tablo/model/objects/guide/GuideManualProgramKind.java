/*
 * Gson maps the JSON strings once and recurring onto these constants.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.gson.annotations.SerializedName;

public enum GuideManualProgramKind {
    @SerializedName("once")
    ONCE,
    @SerializedName("recurring")
    RECURRING;
}
