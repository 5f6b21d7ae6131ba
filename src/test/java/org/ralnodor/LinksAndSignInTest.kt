/*
 * Checks how promo and referral links and Google sign-in pass through MainActivity, its view
 * models and the session store against the replacement server. A link applied while signed in
 * posts the server's message to liveResult and shows a toast. Without a user, the code is only
 * saved. One Tap is driven through Robolectric's account manager and started-activity shadows.
 */
package org.ralnodor

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.ralnodor.ui.screens.SignInViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import unnamed.HomeRepository
import unnamed.MainEvent
import unnamed.Resource

class LinksAndSignInTest : AppTestBase() {
    private val savedCode get() = app.getSharedPreferences("session", Context.MODE_PRIVATE).getString(HomeRepository.PROMO_CODE, null)

    private fun liveResult() = viewModel<MainActivityViewModel>().liveResult.value

    @Test
    fun signedInLinkIsAppliedAndItsResultPosted() {
        signIn()
        start("https://ralnodor.org/promo/WELCOME")
        // Signing in before start means the link is applied at once rather than only saved.
        assertTrue(await { liveResult() != null })
        assertEquals(Resource.Success(MainEvent("Promo code WELCOME applied: 7 days free")), liveResult())
        assertEquals("Promo code WELCOME applied: 7 days free", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkBranches() {
        start("https://ralnodor.org/promo/WELCOME")
        assertTrue(await { savedCode == "WELCOME" && screenText() != "Loading" })
        // Without a user nothing is posted, even after the screen has left Loading.
        assertNull(liveResult())

        signIn()
        // A link with no code path posts nothing; only the referral link that follows produces the
        // result checked below.
        controller.newIntent(view("https://ralnodor.org/"))
        controller.newIntent(view("https://ralnodor.org/referral/NOPE"))
        assertTrue(await { liveResult() != null })
        assertEquals(404, ((liveResult() as Resource.Error).error as HttpException).code())
        // A single toast in all shows that the earlier links posted nothing.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun oneTapLaunchesTheRequestAndItsResultStoresTheUser() {
        // The account lets the One Tap request go ahead; without one, the test below gets a toast
        // instead.
        shadowOf(AccountManager.get(app)).addAccount(Account("alice@gmail.com", "com.google"))
        start()
        activity.lifecycleScope.launch { viewModel<SignInViewModel>().launchOneTapSignIn(activity, activity.oneTapLauncher) }
        lateinit var chooser: Intent
        assertTrue(await { shadowOf(activity).nextStartedActivityForResult?.also { chooser = it.intent } != null })
        // The chooser intent is returned as the result data, and the stored id then shows that the
        // path from the launcher's callback through SignInInteractor ran.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, chooser)
        assertTrue(await { app.homeRepository.getUserId() == "user-alice" })
    }

    @Test
    fun oneTapWithoutGoogleAccountShowsToast() {
        start()
        activity.lifecycleScope.launch { viewModel<SignInViewModel>().launchOneTapSignIn(activity, activity.oneTapLauncher) }
        assertTrue(await { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Couldn't start One Tap UI: No Google account on this device", ShadowToast.getTextOfLatestToast())
        // No activity was started after the request failed.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun signOutClearsTheSession() {
        signIn()
        start()
        activity.lifecycleScope.launch { viewModel<SignInViewModel>().signOut(activity) }
        assertTrue(await { app.homeRepository.getUserId() == null })
    }
}
