/*
 * Maps any Throwable to a UserException for display. fromException sends API exceptions to server,
 * client or closed handling, sends the recognised network exceptions to per-type
 * NetworkUserException messages, and turns everything else into the unknown error. Server and
 * client errors are looked up by APIError in two static maps, and the matching UserException
 * subclass is built through its no-argument constructor by reflection. Unmapped errors, failed
 * lookups and failed construction fall back to the unknown error wrapping the original exception.
 */
package com.raltania.tablo.viewmodel.common.exceptions;

import androidx.annotation.StringRes;

import com.google.common.collect.Maps;
import com.raltania.tablo.model.exceptions.api.APIError;
import com.raltania.tablo.model.exceptions.api.APIException;
import com.raltania.tablo.model.exceptions.api.ClientException;
import com.raltania.tablo.model.exceptions.api.ClosedException;
import com.raltania.tablo.model.exceptions.api.ServerException;
import com.raltania.tablo.model.exceptions.api.UnavailableServerException;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import timber.log.Timber;

/**
 * Static utilities for creating suitable {@link UserException} representations of uncaught error
 * cases at the UI layer. This class handles missing or unexpected data gracefully to avoid
 * introducing any new uncaught exceptions.
 */
public final class UserExceptions {
  /**
   * Both maps are filled once in the static block and only read afterwards. Each value class needs
   * a no-argument constructor that newInstance can call.
   */
  private static final Map<APIError, Class<? extends UserException>> sClientErrorTypes;
  private static final Map<APIError, Class<? extends UserException>> sServerErrorTypes;

  static {
    // A map of Client ErrorType to UserException mapping
    sClientErrorTypes = Maps.newHashMap();
    sClientErrorTypes.put(APIError.NO_TUNER_AVAILABLE, NoTunerAvailableError.class);

    sServerErrorTypes = Maps.newHashMap();
    sServerErrorTypes.put(APIError.UNAVAILABLE, ServerUnavailableUserError.class);
    sServerErrorTypes.put(APIError.NETWORK_FAILURE, NetworkFailureUserException.class);
  }

  /**
   * APIException is tested first, so an API exception is never treated as a network exception.
   */
  public static UserException fromException(final Throwable ex) {
    if (ex instanceof APIException) {
      return fromAPIException((APIException) ex);
    } else if (isNetworkException(ex)) {
      return fromNetworkException(ex);
    } else {
      return UserException.unknownError(ex);
    }
  }

  private static UserException fromAPIException(final APIException ex) {
    if (ex instanceof ServerException) {
      return fromServerException((ServerException) ex);
    } else if (ex instanceof ClientException) {
      return fromClientException((ClientException) ex);
    } else if (ex instanceof ClosedException) {
      return fromClosedException((ClosedException) ex);
    } else {
      return UserException.unknownError(ex);
    }
  }

  private static UserException fromNetworkException(final Throwable ex) {
    // ConnectException and NoRouteToHostException are tested before SocketException, their
    // java.net superclass, so they keep their own messages. Swapping the order would send both to
    // the socket message.
    if (ex instanceof ConnectException) {
      return new NetworkUserException(
        R.string.connect_exception_error_title,
        R.string.connect_exception_error_message,
        ex
      );
    } else if (ex instanceof NoRouteToHostException) {
      return new NetworkUserException(
        R.string.no_route_to_host_exception_error_title,
        R.string.no_route_to_host_exception_error_message,
        ex
      );
    } else if (ex instanceof ProtocolException) {
      return new NetworkUserException(
        R.string.protocol_exception_error_title,
        R.string.protocol_exception_error_message,
        ex
      );
    } else if (ex instanceof SocketException) {
      return new NetworkUserException(
        R.string.socket_exception_error_title,
        R.string.socket_exception_error_message,
        ex
      );
    } else if (ex instanceof SocketTimeoutException) {
      return new NetworkUserException(
        R.string.socket_timeout_exception_error_title,
        R.string.socket_timeout_exception_error_message,
        ex
      );
    } else if (ex instanceof IOException && ex.getMessage() != null && ex.getMessage().contains("unexpected end of stream on http")) {
      return new NetworkUserException(
              R.string.io_exception_unexpected_end_of_stream_error_title,
              R.string.io_exception_unexpected_end_of_stream_error_message,
              ex
      );
    } else {
      return new NetworkUserException(
              R.string.generic_network_exception_error_title,
              R.string.generic_network_exception_error_message,
              ex
      );
    }
  }

  private static boolean isNetworkException(Throwable ex) {
    // These are matched by exact class, not by subclass. A BindException, which extends
    // SocketException, fails this test and becomes the unknown error in fromException, even though
    // fromNetworkException would accept it.
    final Class<?>[] types = new Class<?>[] {
      ConnectException.class,
      NoRouteToHostException.class,
      ProtocolException.class,
      SocketException.class,
      SocketTimeoutException.class
    };

    for (Class<?> type : types) {
      if (ex.getClass().equals(type)) {
        return true;
      }
    }

    // A plain IOException qualifies only by its message text, such as one containing "unexpected
    // end of stream on http". A null message is ruled out before contains is called.
    if (ex instanceof IOException && ex.getMessage() != null && ex.getMessage().contains("unexpected end of stream on http")) {
      return true;
    }

    return false;
  }

  public static UserException fromServerException(final ServerException ex) {
    // ErrorInfo is read before the subtype check but is used only in the map-lookup branch.
    final ServerException.ErrorInfo errorInfo = ex.getInfo();

    // The unavailable-server subtype maps directly, without consulting the error map.
    if (ex instanceof UnavailableServerException) {
      return new ServerUnavailableUserError();
    } else {
      try {
        final APIError error = errorInfo.getAPIError();
        // For example, NETWORK_FAILURE finds NetworkFailureUserException and a new instance of it
        // is returned. An APIError missing from the map falls through to the unknown error.
        if (sServerErrorTypes.containsKey(error)) {
          final Class<? extends UserException> type = sServerErrorTypes.get(error);
          return type.getDeclaredConstructor().newInstance();
        }
      // Gracefully handle bad data or field constraint bugs
      } catch (final IndexOutOfBoundsException ignored) {
        // An IndexOutOfBoundsException while reading the error returns the unknown error without
        // logging anything.
        return UserException.unknownError(ex);

      } catch (final Exception reflectionFailed) {
        // Any other failure, including a reflective construction error, is logged as a warning and
        // then falls through to the unknown error below.
        Timber.w("Could not map " + ex + " to UserException: " + reflectionFailed);
      }

      return UserException.unknownError(ex);
    }
  }

  public static UserException fromClientException(final ClientException ex) {
    // Without error details there is no APIError to look up.
    if (!ex.getDetails().isPresent()) {
      return UserException.unknownError(ex);
    }

    final ClientException.ErrorDetails errorDetails = ex.getDetails().get();
    try {
      final APIError error = errorDetails.getAPIError();
      // Only NO_TUNER_AVAILABLE is mapped, and it yields NoTunerAvailableError; any other client
      // error ends as the unknown error.
      if (sClientErrorTypes.containsKey(error)) {
        final Class<? extends UserException> type = sClientErrorTypes.get(error);

        return type.getDeclaredConstructor().newInstance();
      }
    // Gracefully handle bad data or field constraint bugs
    } catch (final IndexOutOfBoundsException ignored) {
      return UserException.unknownError(ex);

    } catch (final Exception reflectionFailed) {
      Timber.w("Could not map " + ex + " to UserException: " + reflectionFailed);
    }

    return UserException.unknownError(ex);
  }

  public static UserException fromClosedException(final ClosedException ex) {
    // The LIVE_TV variant gets the cloud disconnection message and every other variant gets the
    // plain one. The ClosedException is kept as the cause.
    final @StringRes int messageResourceId = (TabloVariant.currentVariant() == TabloVariant.LIVE_TV)
                                             ? R.string.disconnected_from_tablo_cloud
                                             : R.string.disconnected_from_tablo;
    final LocalizedString message = new LocalizedString(messageResourceId);
    return new UserException(message, ex);
  }
}
