/*
 * Holds rewarded-ad UI state and works out which ad network and unit to load from. showAdWithDelay
 * sets adState to Idle(false) and launches ShowAdTask in viewModelScope with the delay, this view
 * model and the activity. loadAd needs a stored user ID and then suspends until the AdLoadCallback
 * built from that ID resumes it. resolveAdUnit reads the app settings to choose between AdMob and
 * Yandex.
 */
package org.ralnodor.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import unnamed.AdLoadCallback
import unnamed.AdRequest
import unnamed.AdSource
import unnamed.AdUiState
import unnamed.HomeRepository
import unnamed.RewardedAd
import unnamed.ShowAdTask

class AdsViewModel(private val repository: HomeRepository) : ViewModel() {
    private val adState = MutableStateFlow<AdUiState>(
        AdUiState.Idle(true)
    )
    /**
     * This is the same MutableStateFlow object, typed as mutable, so collectors can also assign
     * its value.
     */
    val adStateFlow = adState

    fun showAdWithDelay(
        activity: ComponentActivity,
        delayMs: Long
    ) {
        adState.value = AdUiState.Idle(false)
        viewModelScope.launch(block = ShowAdTask(delayMs, this@AdsViewModel, activity, null))
    }

    internal suspend fun loadAd(
        context: Context,
        adUnitId: String
    ): Any? {
        // With no user ID, loadAd throws before any ad request is made.
        val userId = repository.getUserId() ?: throw RuntimeException("Unable to load ad")
        // The coroutine stays suspended until AdLoadCallback resumes continuation. No cancellation
        // handler is registered, so cancelling the caller does not cancel RewardedAd.load.
        return suspendCancellableCoroutine<Any?> { continuation ->
            RewardedAd.load(
                context,
                adUnitId,
                AdRequest.Builder().build(),
                AdLoadCallback(
                    userId,
                    continuation
                )
            )
        }
    }

    internal suspend fun resolveAdUnit(): AdSource {
        val settings = repository.getAppSettings(false)
        val ads = settings.ads()
        // Any provider other than "yandex", or none at all, falls back to AdMob
        if (ads == null || ads.provider() != "yandex") {
            return AdSource.AdMob(
                settings.ads()?.admobUnitId() ?: "ADMOB_AD_UNIT_ID"
            )
        }
        // Reached only when ads is non-null and provider is exactly "yandex". A null block ID
        // falls back to the fixed string, and the extra data is null when extras is missing.
        return AdSource.Yandex(
            settings.ads()?.yandexBlockId() ?: "YANDEX_AD_UNIT_ID",
            settings.extras()?.yandexData()
        )
    }
}
