package com.raltania.tablo.viewmodel.common.exceptions;

import android.content.Context;

import androidx.annotation.StringRes;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.io.Serializable;
import java.util.Objects;

/**
 * A {@link UserException} represents an exception in the application that is suitable to display to
 * the user, including localized message strings for inclusion in a UI.
 * <p>
 * In general, any exception that is not a {@link UserException} represents an error in the
 * application's logic and is unlikely to be recoverable by the user, while {@link UserException}s
 * are suitable to be displayed to the user to explain an issue. {@link UserException}s are often
 * created from ({@code "UserExceptions.from*Exception()"} methods in this package. A
 * {@link UserException} is not an {@link Error} because it could be recovered from by a way such as
 * re-try.
 */
public class UserException extends RuntimeException implements Serializable {

  /**
   * isUnknownError compares message resource IDs against this value.
   */
  private static final int UNKNOWN_ERROR_MESSAGE_RESOURCE_ID = R.string.unknown_error;
  private final LocalizedString mMessage;
  private final LocalizedString mCauseOrResolution;

  /**
   * Set once by initialise(); while null, getMessage() returns unlocalized debug text.
   */
  private static Context sApplicationContext;

  public UserException(@StringRes final int message) {
    this(new LocalizedString(message));
  }

  public UserException(@StringRes final int message, final Throwable ex) {
    this(new LocalizedString(message), ex);
  }

  public UserException(@StringRes final int message, @StringRes final int causeOrResolution) {
    this(new LocalizedString(message), new LocalizedString(causeOrResolution));
  }

  public UserException(
    @StringRes final int message,
    @StringRes final int causeOrResolution,
    final Throwable cause)
  {
    this(new LocalizedString(message), new LocalizedString(causeOrResolution), cause);
  }

  public UserException(final LocalizedString message) {
    this(message, (Throwable) null);
  }

  public UserException(final LocalizedString message, final Throwable cause) {
    this(message, null, cause);
  }

  public UserException(final LocalizedString message, final LocalizedString causeOrResolution) {
    this(message, causeOrResolution, null);
  }

  /**
   * Every other constructor ends here; message is dereferenced later and must not be null, while
   * causeOrResolution may be null.
   */
  public UserException(
    final LocalizedString message,
    final LocalizedString causeOrResolution,
    final Throwable cause)
  {
    super(cause);
    mMessage = message;
    mCauseOrResolution = causeOrResolution;
  }

  @Override
  public String getMessage() {
    // If the Context-based initialise() method has been called...
    if (sApplicationContext != null) {
      // Give the preferred localized-string-based implementation of this method:
      return getMessage(sApplicationContext);
    } else {
      // Else if the initialise() method has not yet been called, fallback to returning some
      // non-localized debug info which is still helpful for debugging:
      final String optionalCausePrefix = (mCauseOrResolution != null)
                                         ? ", " + mCauseOrResolution
                                         : "";
      // Example result: "UserException(message=<message>, <cause>)", with the second part left out
      // when there is no cause or resolution.
      return "UserException(message=" + mMessage + optionalCausePrefix + ")";
    }
  }

  /**
   * Returns a debug description of this exception, with its message and cause or resolution
   * localized through the given {@link Context}. To get only the message for display, use
   * {@link #getLocalizedMessage(Context)}.
   * @return a {@link UserException} as a {@link String}
   */
  public String getMessage(final Context applicationContext) {
    // Both strings are localized, so the result is meant for debugging, not for display.
    final String optionalCausePrefix = (mCauseOrResolution != null)
                                       ? ", " + mCauseOrResolution.getLocalizedString(applicationContext)
                                       : "";
    return "UserException(message=" + mMessage.getLocalizedString(applicationContext)
            + optionalCausePrefix + ")";
  }

  public String getLocalizedMessage(final Context applicationContext) {
    return mMessage.getLocalizedString(applicationContext);
  }

  /**
   * Returns null when no cause or resolution was given.
   */
  public String getCauseOrResolution(final Context applicationContext) {
    return (mCauseOrResolution == null)
            ? null
            : mCauseOrResolution.getLocalizedString(applicationContext);
  }

  public LocalizedString getLocalizedStringMessage() {
    return mMessage;
  }

  public LocalizedString getLocalizedStringCauseOrResolution() {
    return mCauseOrResolution;
  }

  public boolean isUnknownError() {
    return mMessage.getResourceID() == UNKNOWN_ERROR_MESSAGE_RESOURCE_ID;
  }

  /**
   * Built only from the localized strings and never from the Throwable cause, so it agrees with
   * equals.
   */
  @Override
  public int hashCode() {
    int hashCode = mMessage.hashCode();
    if (mCauseOrResolution != null) {
      hashCode = HashUtil.combine(hashCode, mCauseOrResolution.hashCode());
    }
    return hashCode;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof UserException)) {
      return false;
    }

    final UserException other = (UserException) o;
    // A null cause or resolution on this side matches only a null cause or resolution on the other.
    return mMessage.equals(other.mMessage)
      && Objects.equals(mCauseOrResolution, other.mCauseOrResolution);
  }

  public static UserException unknownError() {
    return new UserException(new LocalizedString(UNKNOWN_ERROR_MESSAGE_RESOURCE_ID));
  }

  public static UserException unknownError(final Throwable ex) {
    return new UserException(new LocalizedString(UNKNOWN_ERROR_MESSAGE_RESOURCE_ID), ex);
  }

  /**
   * Initialise the UserException class to provide enhanced information in
   * {@link #getMessage()} and perform Context-based localization. Only the Application
   * Context is accepted, since a static reference to any other Context (such as an
   * Activity) would leak it; passing another Context throws an
   * {@link IllegalArgumentException}, and initialising twice throws an
   * {@link IllegalStateException}.
   * @param applicationContext A <strong>Application Context</strong>
   */
  public static final void initialise(final Context applicationContext) {
    // Reject non-application Contexts, which would leak if held statically.
    if ( !applicationContext.equals(applicationContext.getApplicationContext())) {
      throw new IllegalArgumentException("Given Context is not the Application Context");
    }

    // A second call fails instead of quietly replacing the stored Context.
    if (sApplicationContext != null) {
      throw new IllegalStateException("Already initialised!");
    }

    sApplicationContext = applicationContext;

  }
}
