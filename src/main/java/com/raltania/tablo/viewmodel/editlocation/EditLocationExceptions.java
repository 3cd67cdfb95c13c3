/*
 * Maps errors from the edit-location actions to UserException values with fixed localized titles
 * and messages, and hands any other throwable to UserExceptions.fromException.
 */
package com.raltania.tablo.viewmodel.editlocation;

import com.raltania.tablo.model.association.ASClient;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

/**
 * Provides the ability to create a {@link UserException} from a generic {@link Throwable}.
 */
public final class EditLocationExceptions {
    /**
     * Create a user exception from the given throwable. This is a convenience method intended for
     * use in an .map(), .flatMap(), etc.
     */
    public static UserException fromException(Throwable e) {
        // The instanceof checks run top to bottom and the first match sets the text, so a type
        // that matches two branches gets the earlier one.
        if (e instanceof LocationServicesError.ProviderNotEnabled) {
            return new UserException(
                new LocalizedString(R.string.edit_location_services_not_enabled_title),
                new LocalizedString(R.string.edit_location_services_not_enabled_message)
            );
        } else if (e instanceof LocationServicesError.Timeout) {
            // A location timeout uses the same not-found title and message as
            // LocationNotFoundError below.
            return new UserException(
                new LocalizedString(R.string.edit_location_location_not_found_title),
                new LocalizedString(R.string.edit_location_location_not_found_message)
            );
        } else if (e instanceof SecurityException) {
            // EditLocationVM raises SecurityException when the locator reports no location
            // permission.
            return new UserException(
                new LocalizedString(R.string.edit_location_permission_denied_toast_title),
                new LocalizedString(R.string.edit_location_permission_denied_toast_message)
            );
        } else if (e instanceof LocationNotFoundError) {
            // EditLocationVM also raises this for a postal code that fails
            // LocationUtil.postalCodeIsValid before any lookup.
            return new UserException(
                new LocalizedString(R.string.edit_location_location_not_found_title),
                new LocalizedString(R.string.edit_location_location_not_found_message)
            );
        } else if (e instanceof UnableToCommitLocationError) {
            // EditLocationVM wraps every commit failure in this error, so a failed commit always
            // reads as unable to commit.
            return new UserException(
                new LocalizedString(R.string.edit_location_location_unable_to_commit_title),
                new LocalizedString(R.string.edit_location_location_unable_to_commit_message)
            );
        } else if (e instanceof ASClient.InvalidPostalCodeError) {
            return new UserException(
                new LocalizedString(R.string.edit_location_invalid_postal_code_title),
                new LocalizedString(R.string.edit_location_invalid_postal_code_message)
            );
        } else if (e instanceof ASClient.TimeZoneLookupError) {
            return new UserException(
                new LocalizedString(R.string.edit_location_time_zone_lookup_error_title),
                new LocalizedString(R.string.edit_location_time_zone_lookup_error_message)
            );
        } else {
            return UserExceptions.fromException(e);
        }
    }
}
