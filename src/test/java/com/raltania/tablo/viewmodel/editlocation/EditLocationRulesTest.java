/*
 * Checks postal-code validation and the text users read for location errors, with the Robolectric
 * application context resolving the strings. The shown helper maps an exception through
 * EditLocationExceptions.fromException and returns its localized message, while the second test
 * also reads getCauseOrResolution for the detail text.
 */
package com.raltania.tablo.viewmodel.editlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.raltania.common.utils.LocationUtil;
import com.raltania.tablo.model.association.ASClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** L31 rules: which postal codes the dialog takes, and what the user reads when finding or saving a location fails. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EditLocationRulesTest {

    /**
     * Converts any error to the message the mapped exception gives, resolved against the test
     * application's resources.
     */
    private static String shown(Throwable error) {
        Context context = RuntimeEnvironment.getApplication();
        return EditLocationExceptions.fromException(error).getLocalizedMessage(context);
    }

    @Test
    public void usZipAndCanadianCodesAreAcceptedOthersNot() {
        // A five-digit code passes, and so does a lower-case Canadian code containing a space.
        assertTrue(LocationUtil.postalCodeIsValid("94103"));
        assertTrue(LocationUtil.postalCodeIsValid("k1a 0b1"));
        // A single digit, the empty string and null all fail; null returns false rather than
        // throwing.
        assertFalse(LocationUtil.postalCodeIsValid("1"));
        assertFalse(LocationUtil.postalCodeIsValid(""));
        assertFalse(LocationUtil.postalCodeIsValid(null));
    }

    @Test
    public void eachFailureShowsItsOwnMessage() {
        // A not-found error and a location-services timeout both map to the same message.
        assertEquals("Location not found", shown(new LocationNotFoundError("Invalid postal code: '1'")));
        assertEquals("Location not found", shown(new LocationServicesError.Timeout()));
        // The association client's invalid-code error has its own message, and its resolution
        // tells the user what to enter.
        assertEquals("Invalid postal code", shown(new ASClient.InvalidPostalCodeError("bad", null)));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Enter a valid postal code.",
                EditLocationExceptions.fromException(new ASClient.InvalidPostalCodeError("bad", null)).getCauseOrResolution(context));
        // A commit failure reads as a save error the user can retry; the wrapped RuntimeException
        // cause does not change the text.
        assertEquals("The location could not be saved. Try again.",
                EditLocationExceptions.fromException(new UnableToCommitLocationError("Error committing location", new RuntimeException()))
                        .getCauseOrResolution(context));
        // A failed time-zone lookup is reported with its own cause text.
        assertEquals("The time zone for this location could not be found.",
                EditLocationExceptions.fromException(new ASClient.TimeZoneLookupError("tz", null)).getCauseOrResolution(context));
    }
}
