/*
 * Takes a promo or referral code from an incoming deep link and either stores it for later or
 * applies it at once for the current user. handlePromoOrReferralLink pulls the code from the
 * intent, then in viewModelScope asks homeRepository for a user ID. With no user it saves the
 * code; otherwise handleReferralCode collects the flow from applyPromoCode and passes each value
 * and any error to action objects bound to this view model.
 */
package org.ralnodor

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import unnamed.BillingDataSource
import unnamed.HomeRepository
import unnamed.MainEvent
import unnamed.MainInfoInteractor
import unnamed.PromoCodeFlowAction
import unnamed.PromoCodeValueAction
import unnamed.Resource
import unnamed.ResultLiveData

class MainActivityViewModel(
    private val mainInfoInteractor: MainInfoInteractor,
    private val homeRepository: HomeRepository,
    private val billingDataSource: BillingDataSource
) : ViewModel() {
    val liveResult: ResultLiveData<Resource<MainEvent>> = ResultLiveData()

    /**
     * The lock is held only while the code is read and the coroutine is launched, so the
     * repository calls inside the coroutine run outside it.
     */
    @Synchronized
    fun handlePromoOrReferralLink(intent: Intent?) {
        // Example: for a path /promo/ABC the segments are [promo, ABC] and code is ABC; a null
        // intent, missing data, no segments or an empty last segment returns before anything is
        // launched.
        val code: String = intent?.data?.pathSegments?.lastOrNull()?.takeIf { it.isNotEmpty() } ?: return
        viewModelScope.launch {
            // Without a user the code is only stored, otherwise it is applied right away
            val userId = homeRepository.getUserId()
            if (userId == null) {
                homeRepository.savePromoCode(code)
            } else {
                handleReferralCode(code)
            }
        }
    }

    private suspend fun handleReferralCode(code: String) {
        // The empty collect() is what subscribes to the flow; onEach and catch do nothing until it
        // runs, and catch only sees errors raised upstream of it.
        homeRepository.applyPromoCode(code)
            .onEach(PromoCodeValueAction(this@MainActivityViewModel, null))
            .catch(PromoCodeFlowAction(this@MainActivityViewModel, null))
            .collect()
    }
}
