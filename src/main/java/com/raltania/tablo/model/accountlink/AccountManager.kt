/*
 * Keeps a linked account's API key pair in the preferences store and publishes its presence or
 * absence to subscribers. Construction seeds a replaying subject from storage, and commit and
 * delete each write storage first and only then push the new value, so a later subscriber receives
 * the latest keys at once. Link state is derived from that same key stream, while the linkState
 * property rereads storage on every access instead of using the subject.
 */
package com.raltania.tablo.model.accountlink

import com.google.common.base.Optional
import com.raltania.tablo.model.api.APIKeys
import com.raltania.tablo.model.preferences.PreferencesStore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

class AccountManager(private val preferences: PreferencesStore) {
    sealed class LinkState {
        object Unlinked : LinkState()

        data class Linked(val keys: APIKeys) : LinkState()
    }

    companion object Preferences {
        private const val BASE_KEY = "AccountManager"

        private const val ACCESS_KEY = "$BASE_KEY.AccessKey"

        private const val SECRET_KEY = "$BASE_KEY.SecretKey"
    }

    /**
     * Holds the latest key value and replays it to each new subscriber; it changes only in init,
     * commitLinkedAPIKeys and deleteLinkedAPIKeys.
     */
    private val apiKeysProperty: BehaviorSubject<Optional<APIKeys>> = BehaviorSubject.create()

    init {
        apiKeysProperty.onNext(readLinkedAPIKeys())
    }

    val linkState: LinkState
        get() =
            readLinkedAPIKeys().let {
                when {
                    it.isPresent -> LinkState.Linked(it.get())

                    else -> LinkState.Unlinked
                }
            }

    fun subscribeLinkedAPIKeys(): Observable<Optional<APIKeys>> =
        apiKeysProperty.distinctUntilChanged()

    /**
     * Maps each key change to Linked or Unlinked; the final distinctUntilChanged works because
     * Linked is a data class, so states built from equal keys compare equal.
     */
    fun subscribeLinkState(): Observable<LinkState> =
        subscribeLinkedAPIKeys()
            .map {
                when {
                    it.isPresent -> LinkState.Linked(it.get())

                    else -> LinkState.Unlinked
                }
            }.distinctUntilChanged()

    // Missing or unreadable stored keys are reported as absent.
    fun readLinkedAPIKeys(): Optional<APIKeys> =
        try {
            val accessToken = preferences.readString(ACCESS_KEY)
            val secretToken = preferences.readString(SECRET_KEY)
            Optional.of(APIKeys(accessToken, secretToken))
        } catch (_: Exception) {
            Optional.absent<APIKeys>()
        }

    fun commitLinkedAPIKeys(apiKeys: APIKeys) {
        preferences.writeString(ACCESS_KEY, apiKeys.accessKey)
        preferences.writeString(SECRET_KEY, apiKeys.secretKey)

        apiKeysProperty.onNext(Optional.fromNullable(apiKeys))
    }

    fun deleteLinkedAPIKeys() {
        preferences.removePreference(ACCESS_KEY)
        preferences.removePreference(SECRET_KEY)

        apiKeysProperty.onNext(Optional.absent<APIKeys>())
    }
}
