/*
 * Presents an account's sign-in status as a stream of State values for a screen, and exposes login
 * and logout actions. onCreateStateSource maps each LocastInfo value to a State, using the
 * previous value to decide one flag. It merges in a LoginFailed state for each login error. Login
 * errors are sorted into SignInError cases by exception type, HTTP status and, for 500 responses,
 * the server's apiError. Each case then becomes a UserException with localized strings. All remote
 * calls go through the API class; its createFromTablo instance delegates to the open device's api.
 */
package com.raltania.tablo.viewmodel.leanback.locast

import com.raltania.rx.kotlin.extensions.combinePrevious
import com.raltania.tablo.model.exceptions.api.APIError
import com.raltania.tablo.model.exceptions.api.ClientException
import com.raltania.tablo.model.exceptions.api.ServerException
import com.raltania.tablo.model.objects.account.locast.LocastInfo
import com.raltania.tablo.viewmodel.APIProvider
import com.raltania.tablo.viewmodel.R
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import com.raltania.tablo.viewmodel.localization.LocalizedString

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class ConfigureLocastVM(private val api: API) : StatefulViewModel<ConfigureLocastVM.State>() {
  /**
   * Builds the default API through API.createFromTablo, so a caller holding only a TabloProvider
   * can create the view model.
   */
  constructor(provider: TabloProvider) : this(API.createFromTablo(provider))

  /**
   * LoginRequired, AccountInvalid, Ready and Error come from the LocastInfo stream; only
   * LoginFailed comes from loginAction.
   */
  sealed class State {
    object LoginRequired : State()

    /** Something failed with the sign-in process (network issue, invalid credentials, etc.) */
    data class LoginFailed(val error: UserException) : State()

    /** The signed in account is no longer valid for some reason (guide subscription removed, etc) */
    data class AccountInvalid(
        val username: String?,
        val accountInvalidReason: String
    ) : State()

    // shouldRequestChannelScan is true only when the previous LocastInfo state was LoginRequired;
    // Ready following Ready gives false.
    data class Ready(val username: String, val shouldRequestChannelScan: Boolean) : State()

    /** A general error occurred getting the Locast information */
    data class Error(val error: UserException) : State()
  }

  /**
   * Both fields are passed unchanged to performLocastSignIn.
   */
  data class LocastCredentials(val username: String, val password: String)

  /**
   * A successful sign-in adds no State here; the screen changes only when the LocastInfo stream
   * emits a new value.
   */
  val loginAction: VMAction1<LocastCredentials, Void> = VMAction1.createFromCompletable { api.performLocastSignIn(it) }

  /**
   * Logout errors are not mapped to any State in onCreateStateSource.
   */
  val logoutAction: VMAction0<Void> = VMAction0.createFromCompletable { api.performLocastSignOut() }

  override fun onCreateStateSource(): Observable<State> {
    // The first LocastInfo value is taken once and handed to combinePrevious as the starting
    // previous value for a second subscription. This gives even the first mapped value a prev to
    // compare with. Example: first is LoginRequired and the stream then emits Ready("a"), giving
    // State.Ready("a", true). distinctUntilChanged drops consecutive values that are equal by
    // equals.
    val normalStates = api.subscribeLocastInfo()
        .take(1)
        .switchMap { first -> api.subscribeLocastInfo()
            .distinctUntilChanged()
            .combinePrevious(first) { prev, next -> when(val state = next.state) {
                // A channel scan is requested when the account just went from signed-out to ready
                is LocastInfo.State.Ready -> State.Ready(state.username, prev.state is LocastInfo.State.LoginRequired)
                is LocastInfo.State.AccountInvalid -> State.AccountInvalid(state.username, when(state.error) {
                  // Each listed AccountError maps to a fixed reason string; any other value falls
                  // to the else branch.
                  LocastInfo.AccountError.LOCAST_FEATURE_DISABLED -> "Locast integration is no longer available."
                  LocastInfo.AccountError.GUIDE_NOT_SUBSCRIBED -> "An active Tablo TV Guide Data Service subscription is required for Locast integration."
                  LocastInfo.AccountError.DMA_SERVICE_UNAVAILABLE -> "Locast unavailable in your area."
                  LocastInfo.AccountError.AUTHENTICATION_FAILED -> "Sign-in again to verify your Locast credentials."
                  LocastInfo.AccountError.LOCAST_UNREACHABLE -> "Locast Service is Down. Try again later."
                  else -> "Locast Service Down. Try again later."
                })
                is LocastInfo.State.LoginRequired -> State.LoginRequired
              }
            }
        }
        .onErrorReturn { State.Error(UserExceptions.fromException(it)) }
    // Every error from loginAction becomes a LoginFailed state, independent of the info stream; a
    // later LocastInfo value still emits its own State afterwards.
    val actionStates = loginAction.getErrors().map { it ->
      State.LoginFailed(createUserExceptionForSignInThrowable(it))
    }
    // onErrorReturn covers only the info stream: an info error emits State.Error and ends that
    // stream, while login failures keep arriving through actionStates.
    return Observable.mergeArray(normalStates, actionStates)
  }

  private fun createUserExceptionForSignInThrowable(throwable: Throwable): UserException {
    // LocastFeatureDisabled and LocastServiceUnavailable share the service-unavailable strings.
    // UnknownError uses the generic UserException.unknownError. Every branch keeps the given
    // throwable as the cause.
    return when (val signInError = createSignInErrorFor(throwable)) {
      is SignInError.InvalidCredentials -> UserException(
          LocalizedString(R.string.locast_sign_in_failed_invalid_creds_title),
          LocalizedString(R.string.locast_sign_in_failed_invalid_creds_message),
          throwable)
      is SignInError.LocastRegistrationFailed -> UserException(
          LocalizedString(R.string.locast_sign_in_failed_registration_failed_title),
          LocalizedString(R.string.locast_sign_in_failed_registration_failed_message),
          throwable)
      is SignInError.LocastServiceNotAvailableInDMA -> UserException(
          LocalizedString(R.string.locast_sign_in_failed_service_not_available_in_dma_title),
          LocalizedString(R.string.locast_sign_in_failed_service_not_available_in_dma_message),
          throwable)
      is SignInError.LocastFeatureDisabled,
      is SignInError.LocastServiceUnavailable -> UserException(
          LocalizedString(R.string.locast_sign_in_failed_service_unavailable_title),
          LocalizedString(R.string.locast_sign_in_failed_service_unavailable_message),
          throwable)
      is SignInError.UnknownError -> UserException.unknownError(throwable)
    }
  }

  /**
   * Only ClientException and ServerException are inspected by status code; any other throwable
   * becomes UnknownError.
   */
  private fun createSignInErrorFor(throwable: Throwable): SignInError = when (throwable) {
    is ClientException -> createSignInErrorForClientException(throwable)
    is ServerException -> createSignInErrorForServerException(throwable)
    else -> SignInError.UnknownError("An unknown error occurred during sign in", throwable)
  }

  private fun createSignInErrorForClientException(error: ClientException): SignInError = when (error.statusCode) {
    401 -> SignInError.InvalidCredentials(cause = error)
    // Example: a ClientException with status 451 yields LocastServiceNotAvailableInDMA; a 403
    // falls to UnknownError.
    451 -> SignInError.LocastServiceNotAvailableInDMA(cause = error)
    else -> SignInError.UnknownError("An unrecognised error occurred during sign in: $error", error)
  }

  private fun createSignInErrorForServerException(error: ServerException): SignInError {
    // Used for a 500 whose apiError is none of the three handled values.
    val unknownError = SignInError.UnknownError("An unknown server error occurred", error)
    return when (error.statusCode) {
      // A 500 alone is ambiguous, so the apiError carried in error.info picks the case.
      500 -> when(error.info.apiError) {
        APIError.REGISTRATION_FAILED -> SignInError.LocastRegistrationFailed(cause = error)
        APIError.LOCAST_UNREACHABLE -> SignInError.LocastServiceUnavailable(cause = error)
        APIError.LOCAST_FEATURE_DISABLED -> SignInError.LocastFeatureDisabled(cause = error)
        else -> unknownError
      }
      // A 503 gives the same case as a 500 with LOCAST_UNREACHABLE.
      503 -> SignInError.LocastServiceUnavailable(cause = error)
      else -> SignInError.UnknownError("An unrecognised error occurred during sign in: $error", error)
    }
  }

  /**
   * RuntimeException subclasses with default messages; in this class they are only created to
   * choose a UserException, never thrown.
   */
  sealed class SignInError(message: String, cause: Throwable?) : RuntimeException(message, cause) {
    class InvalidCredentials(
        message: String = "The provided sign-in credentials are not valid",
        cause: Throwable? = null
    ) : SignInError(message, cause)

    class LocastServiceNotAvailableInDMA(
        message: String = "The Locast service is not available in your area",
        cause: Throwable? = null
    ) : SignInError(message, cause)

    class LocastServiceUnavailable(
        message: String = "The Locast service is currently unavailable",
        cause: Throwable? = null
    ) : SignInError(message, cause)

    class LocastRegistrationFailed(
        message: String = "Failed to register with the Locast service",
        cause: Throwable? = null
    ) : SignInError(message, cause)

    class LocastFeatureDisabled(
        message: String = "The Locast feature has been disabled.",
        cause: Throwable? = null
    ) : SignInError(message, cause)

    /**
     * UnknownError has no default message, so each call site supplies one, some including the
     * exception's string form.
     */
    class UnknownError(message: String, cause: Throwable? = null) : SignInError(message, cause)
  }

  /**
   * The view model needs only these three calls, so any implementation of them can be supplied to
   * the primary constructor.
   */
  abstract class API(provider: TabloProvider) : APIProvider(provider) {
    /**
     * onCreateStateSource subscribes to this twice: once for the first value and once for the
     * ongoing stream.
     */
    abstract fun subscribeLocastInfo(): Observable<LocastInfo>
    abstract fun performLocastSignIn(credentials: LocastCredentials): Completable
    abstract fun performLocastSignOut(): Completable

    companion object {
      /**
       * Each override runs its request inside usingOpenTablo or usingOpenTabloCompletable from
       * APIProvider, receiving the open device object as it.
       */
      fun createFromTablo(provider: TabloProvider): API = object : API(provider) {
        override fun subscribeLocastInfo(): Observable<LocastInfo>
            = usingOpenTablo { it.api.subscribeLocastInfo() }

        // ignoreElements discards any emitted items, so only completion or error of sign-in
        // reaches loginAction.
        override fun performLocastSignIn(credentials: LocastCredentials): Completable
            = usingOpenTabloCompletable { it.api.performLocastSignIn(credentials.username, credentials.password).ignoreElements() }

        override fun performLocastSignOut(): Completable
            = usingOpenTabloCompletable { it.api.performLocastSignOut() }
      }
    }
  }
}
