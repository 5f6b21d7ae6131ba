/*
 * Checks AdsViewModel's delayed rewarded ad against the replacement server's settings, with ads
 * recorded in RewardedAd.requested.
 */
package org.ralnodor.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.ralnodor.AppTestBase
import unnamed.AdUiState
import unnamed.RewardedAd

class AdsTest : AppTestBase() {
    @Before
    fun forgetAds() = RewardedAd.requested.clear()

    private fun showAd() {
        val viewModel = viewModel<AdsViewModel>()
        viewModel.showAdWithDelay(activity, 200)
        // Right after the call the state is Idle(false), because the ad first waits out its 200 ms
        // delay.
        assertEquals(AdUiState.Idle(false), viewModel.adStateFlow.value)
        assertTrue(await { viewModel.adStateFlow.value == AdUiState.Idle(true) })
    }

    @Test
    fun adFromTheSettingsIsLoadedForTheUserAndShownAfterTheDelay() {
        signIn()
        start()
        showAd()
        val ad = RewardedAd.requested.single()
        assertEquals("admob-unit-1", ad.unitId)
        assertEquals("user-alice", ad.userId)
        assertEquals(activity, ad.shownOn)
    }

    @Test
    fun yandexProviderUsesTheBlockId() {
        // Changing the served settings before start switches the provider, so the block id is
        // passed as the unit id.
        server.data["settings"].asJsonObject["ads"].asJsonObject.addProperty("provider", "yandex")
        signIn()
        start()
        showAd()
        assertEquals("R-M-1", RewardedAd.requested.single().unitId)
    }

    @Test
    fun noUserMakesNoRequestAndStillEndsIdle() {
        start()
        showAd()
        // Without a user no ad is requested, yet the state still ends Idle(true).
        assertEquals(emptyList<RewardedAd>(), RewardedAd.requested)
    }
}
