package com.raltania.tablo.viewmodel.channelscan;

import com.raltania.tablo.model.objects.shared.SignalState;

/**
 * Reception quality of a discovered channel, as shown by the channel scan list.
 */
public enum ChannelQuality {
    POOR,
    FAIR,
    GOOD;

    /**
     * Busy and pending tuners have no measurement yet, so they show as FAIR; a missing state shows
     * as POOR.
     */
    public static ChannelQuality fromSignalState(SignalState signalState) {
        // A missing signal state has no reading at all, so it shows as POOR.
        if (signalState == null) {
            return POOR;
        }
        switch (signalState) {
            case GOOD:
                return GOOD;
            case FAIR:
            case BUSY:
            case PENDING:
                return FAIR;
            // Every other signal state shows as POOR.
            default:
                return POOR;
        }
    }
}
