/*
 * Lists the sections of the main menu, marks which ones need a subscription, and gives each one
 * its display label.
 */
package com.raltania.tablo.viewmodel.menu;

public enum MenuOption {
    HOME,
    LIVE_TV,
    PRIMETIME,
    TV_SHOWS,
    MOVIES,
    SPORTS,
    SCHEDULED,
    RECORDINGS,
    SETTINGS;

    /**
     * Subscription-gated sections are Sports, Movies, TV Shows and Prime Time. Every other section
     * is always available.
     */
    public boolean requiresSubscription() {
        switch (this) {
            case HOME:
            case LIVE_TV:
            case RECORDINGS:
            case SCHEDULED:
            case SETTINGS:
                return false;
            case SPORTS:
            case MOVIES:
            case TV_SHOWS:
            case PRIMETIME:
                return true;
        }

        // Reached only if a constant is added without a matching case above.
        throw new IllegalArgumentException("Unknown MenuOption: " + this);
    }

    /**
     * HOME is labelled "Tablo" rather than "Home".
     */
    public String getDisplayString() {
        switch (this) {
            case HOME:
                return "Tablo";
            case LIVE_TV:
                return "Live TV";
            case RECORDINGS:
                return "Recordings";
            case SCHEDULED:
                return "Scheduled";
            case SETTINGS:
                return "Settings";
            case SPORTS:
                return "Sports";
            case MOVIES:
                return "Movies";
            case TV_SHOWS:
                return "TV Shows";
            case PRIMETIME:
                return "Prime Time";
        }

        // As in requiresSubscription, reached only for a constant with no case.
        throw new IllegalArgumentException("Unknown MenuOption: " + this);
    }
}
