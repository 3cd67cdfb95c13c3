/*
 * Maps a Tablo model type to the drawable resource id that pictures that device, either from a
 * TabloType directly or from a resolved device's server info.
 */
package com.raltania.tablo.ui.tablo;

import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.ui.R;

public final class TabloDeviceImage {
    private TabloDeviceImage() {}

    public static int imageResourceForTablo(TabloType tabloType) {
        // Several types share one image: QUAD and DUAL both get the dual render, HDMI and HDMI4
        // the HDMI one, and any unlisted type gets the default; a null type throws here.
        switch (tabloType) {
            case QUAD:
            case DUAL:
                return R.drawable.ic_tablo_render_dual;
            case UNO:
                return R.drawable.ic_tablo_render_solo_cropped;
            case GIV:
                return R.drawable.ic_tablo_render_quad_giv_cropped;
            case CLOUD:
                return R.drawable.ic_tablo_render_cloud_cropped;
            case HDMI:
            case HDMI4:
                return R.drawable.ic_tablo_device_render_hdmi_led_on_cropped;
            default:
                return R.drawable.ic_tablo_render_duo_led_on_dark_bg_gamma_1_4_cropped;
        }
    }

    public static int imageResourceForTablo(ResolvedTabloInfo tablo) {
        return imageResourceForTablo(tablo.getServerInfo().getModel().getType());
    }
}
