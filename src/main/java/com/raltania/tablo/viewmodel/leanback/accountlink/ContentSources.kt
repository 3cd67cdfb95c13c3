/*
 * Turns the account-link API calls into one stream of account manager states for the view model.
 * The cloud server is resolved first, and its URL is passed to every later call. ISP details and a
 * polled link code are then combined, and each pair is mapped to a state. Once the code reports
 * linked, API keys and account services are fetched to build the Linked state. Any error ends the
 * stream with an Error state.
 */
package com.raltania.tablo.viewmodel.leanback.accountlink

import com.raltania.tablo.model.accountlink.AccountServices
import com.raltania.tablo.model.accountlink.ISPInfo
import com.raltania.tablo.model.accountlink.LinkInfo
import com.raltania.tablo.model.accountlink.ResolvedISP
import com.raltania.tablo.model.kotlin.extensions.rx.switchCombineLatest
import com.raltania.tablo.model.pvr.KnownTabloInfo
import com.raltania.tablo.viewmodel.leanback.accountlink.api.APIProvider

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

internal object ContentSources {

    /**
     * Idle is emitted first, before any network call returns. An error anywhere in the link flow
     * becomes one Error state, and the stream then completes because of onErrorReturn, so retrying
     * needs a new subscription.
     */
    fun subscribeState(
            api: APIProvider
    ): Observable<AccountManagerVM.State> {

        val initialState: Observable<AccountManagerVM.State> = Observable.just(AccountManagerVM.State.Idle)
        val subsequentStates: Observable<AccountManagerVM.State> =
                subscribeLinkStates(api = api)
                        .onErrorReturn { throwable: Throwable ->
                            AccountManagerVM.State.Error(
                                    error = AccountLinkExceptions.fromException(throwable = throwable)
                            )
                        }

        return Observable.concat(initialState, subsequentStates)
    }

    private fun subscribeLinkStates(api: APIProvider): Observable<AccountManagerVM.State> {
        // If resolving the server fails, no other request is made. Otherwise every later request
        // uses the URL of this resolved server.
        return api.resolveCloudServer()
                .flatMapObservable { resolvedISP: ResolvedISP ->

                    val linkViewData = subscribeLinkViewData(api, resolvedISP)
                    // ISP info is a single value, while link data emits again on every poll.
                    val ispData = subscribeISPViewData(api, resolvedISP).toObservable()

                    // For a linked code, the link id is exchanged for API keys, and those keys are
                    // used to fetch account services. The cloud server id and name from the
                    // services become the KnownTabloInfo of the Linked state.
                    return@flatMapObservable switchCombineLatest(ispData, linkViewData) {
                        ispViewData: AccountManagerVM.ISPViewData,
                        linkViewData: AccountManagerVM.LinkViewData ->

                        return@switchCombineLatest when {

                            // The order of checks matters: an expired code yields CodeExpired even
                            // if it also reports linked.
                            linkViewData.expired -> Observable.just(
                                    AccountManagerVM.State.CodeExpired(ispViewData, linkViewData)
                            )
                            // The code is neither expired nor linked, so the state carries the pin
                            // and link URL while polling continues.
                            !linkViewData.linked -> Observable.just(
                                    AccountManagerVM.State.AwaitingLink(ispViewData, linkViewData)
                            )

                            else -> api.resolveApiKeys(resolvedISP.url, linkViewData.id)
                                    .toObservable()
                                    .flatMap { apiKeys ->
                                        api.requestAccountServices(resolvedISP.url, apiKeys)
                                                .toObservable()
                                                .map { accountServices: AccountServices ->
                                                    AccountManagerVM.State.Linked(
                                                            isp = ispViewData,
                                                            keys = apiKeys,
                                                            tabloInfo = KnownTabloInfo(
                                                                    accountServices.cloud.server.serverID,
                                                                    accountServices.cloud.server.name
                                                            )
                                                    )
                                                }
                                    }
                        }
                    }
                }
    }

    /**
     * A link code is created once on the resolved server and then expanded into polled updates.
     */
    private fun subscribeLinkViewData(
            api: APIProvider,
            resolvedISP: ResolvedISP
    ): Observable<AccountManagerVM.LinkViewData> =

            api.createLinkInfo(baseUri = resolvedISP.url)
                    .flatMapObservable { linkInfo: LinkInfo ->
                        linkViewDataFromLinkInfo(api, resolvedISP, linkInfo)
                    }


    /**
     * Emits the given link at once, then a refreshed copy every minRefreshIntervalMs. Polling ends
     * after the first refresh that is linked or expired, and that last refresh is still emitted.
     * For example, with 5000 ms the first refresh runs at 5 s and then every 5 s after that. Each
     * item is mapped to LinkViewData.
     */
    private fun linkViewDataFromLinkInfo(
            api: APIProvider,
            resolvedISP: ResolvedISP,
            linkInfo: LinkInfo
    ): Observable<AccountManagerVM.LinkViewData> {

        // Poll the link info until it is either linked or expired.
        val interval: Observable<LinkInfo> = Observable.interval(
                linkInfo.minRefreshIntervalMs,
                linkInfo.minRefreshIntervalMs,
                TimeUnit.MILLISECONDS,
                Schedulers.computation()
        ).concatMapSingle {
            // concatMapSingle runs one refresh at a time in tick order, so ticks that arrive
            // during a slow request queue behind it and do not overlap it. Every refresh uses the
            // id of the link that was first created. A failed refresh errors the whole stream.
            api.refreshLinkInfo(baseUri = resolvedISP.url, id = linkInfo.id)
        }.takeUntil { it.linked || it.isExpired() }

        // The created link comes first, so the pin is available without waiting a full interval.
        // takeUntil does not test this first item.
        return Observable.concat(Observable.just(linkInfo), interval)
                .map { link: LinkInfo ->

                    AccountManagerVM.LinkViewData(
                            pinCode = link.pin,
                            linked = link.linked,
                            expired = link.isExpired(),
                            userLinkUrl = link.actionUrl,
                            id = link.id
                    )
                }
    }

    /**
     * Copies the ISP name and its four icon variants, dark and light in large and normal sizes,
     * into view data.
     */
    private fun subscribeISPViewData(
            api: APIProvider,
            resolvedISP: ResolvedISP
    ): Single<AccountManagerVM.ISPViewData> {
        return api.requestISPInfo(baseUri = resolvedISP.url)
                .map { ispInfo: ISPInfo ->
                    AccountManagerVM.ISPViewData(
                            name = ispInfo.name,
                            iconDarkLarge = ispInfo.iconDarkLarge,
                            iconDarkNormal = ispInfo.iconDarkNormal,
                            iconLightLarge = ispInfo.iconLightLarge,
                            iconLightNormal = ispInfo.iconLightNormal
                    )
                }

    }


}
