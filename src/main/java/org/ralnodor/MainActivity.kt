/*
 * Shows the main screen as a single TextView fed by MainViewModel's state. Promo or referral links
 * from its intents become toasts through MainActivityViewModel. Both view models come from App's
 * factory through the overridden default factory. The One Tap launcher takes the sign-in result
 * and passes the Google id token to SignInInteractor, which stores the user id the server answers.
 */
package org.ralnodor

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.identity.Identity
import kotlinx.coroutines.launch
import org.ralnodor.ui.screens.main.MainViewModel
import unnamed.Resource
import unnamed.UiState

/** The main screen: shows MainViewModel's state, handles promo and referral links, and launches One Tap. */
class MainActivity : ComponentActivity() {
    private val app get() = application as App
    private val mainActivityViewModel: MainActivityViewModel by viewModels()
    private val mainViewModel: MainViewModel by viewModels()

    /**
     * Registered while the activity is being constructed, as registerForActivityResult requires
     * before the activity starts; a result other than RESULT_OK leaves the session untouched.
     */
    val oneTapLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val idToken = Identity.getSignInClient(this).getSignInCredentialFromIntent(result.data).googleIdToken
            lifecycleScope.launch { app.signInInteractor.signIn(idToken) }
        }
    }

    /**
     * Without this override, by viewModels() would use a factory that cannot supply the
     * interactors these view models take.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = app.viewModelFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        // The text view is the content's only child, and the tests read the screen at that
        // position.
        setContentView(text)
        lifecycleScope.launch {
            mainViewModel.uiState.collect { state ->
                text.text = when (state) {
                    UiState.Loading -> "Loading"
                    is UiState.Success -> state.model.run {
                        // Null fields are dropped, so a model with only a location and a banner
                        // shows two lines.
                        listOfNotNull(location, statusText, subscription?.name, banner).joinToString("\n")
                    }
                    is UiState.Error -> "Error: ${state.error?.message}"
                }
            }
        }
        mainActivityViewModel.liveResult.observe(this) { result ->
            val message = when (result) {
                is Resource.Success -> result.data.message
                is Resource.Error -> "Couldn't apply the code: ${result.error.message}"
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        mainActivityViewModel.handlePromoOrReferralLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link delivered to an activity that already exists arrives here rather than in
        // onCreate.
        mainActivityViewModel.handlePromoOrReferralLink(intent)
    }
}
