/*
 * Starts and ends Google One Tap sign-in through the Play services Identity API.
 * launchOneTapSignIn builds a request for Google ID tokens, awaits beginSignIn and passes the
 * returned pending intent to the caller's launcher. The credential therefore arrives in whatever
 * result callback registered that launcher, not in this class. signOut waits for the Identity
 * sign-out task to finish and only then clears the session through interactor.
 */
package org.ralnodor.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.lifecycle.ViewModel
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.Identity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import unnamed.ErrorLogger
import unnamed.SignInInteractor
import kotlin.coroutines.resume

class SignInViewModel(private val interactor: SignInInteractor) : ViewModel() {

    suspend fun launchOneTapSignIn(context: Context, launcher: ActivityResultLauncher<IntentSenderRequest>) {
        val oneTapClient = Identity.getSignInClient(context)
        val signInRequest = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .setAutoSelectEnabled(true)
            .build()

        try {
            // await suspends until the Task finishes; a failed task throws its exception here,
            // which the catch blocks below handle.
            val result: BeginSignInResult = oneTapClient.beginSignIn(signInRequest).await()
            launcher.launch(
                IntentSenderRequest.Builder(result.pendingIntent.intentSender).build()
            )
        } catch (e: CancellationException) {
            // Without this rethrow, the generic Exception clause would swallow coroutine
            // cancellation and show an error toast for it.
            throw e
        } catch (e: Exception) {
            // The text falls back from localizedMessage to message to the exception's toString, so
            // the toast is never left without a reason.
            Toast.makeText(
                context,
                "Couldn't start One Tap UI: ${e.localizedMessage ?: e.message ?: e}", Toast.LENGTH_LONG
            ).show()
            ErrorLogger.log(e)
        }
    }

    suspend fun signOut(context: Context) {
        suspendCancellableCoroutine<Unit> { continuation ->
            Identity.getSignInClient(context).signOut().addOnCompleteListener {
                // The listener resumes on success and failure alike, so clearSession runs either
                // way unless the coroutine is cancelled first.
                continuation.resume(Unit)
            }
        }
        interactor.clearSession()
    }
}
