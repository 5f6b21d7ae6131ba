// Stand-in for Google Identity's One Tap sign-in (not served): it succeeds when the device has a Google account,
// whose name the "id token" carries, and fails otherwise. Tasks are the real play-services Tasks.
package com.google.android.gms.auth.api.identity

import android.accounts.AccountManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic fun getSignInClient(context: Context) = SignInClient(context)
}

class SignInClient(private val context: Context) {
    fun beginSignIn(request: BeginSignInRequest): Task<BeginSignInResult> {
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
            ?: return Tasks.forException(IllegalStateException("No Google account on this device"))
        // Stands in for Google's account chooser, which answers this intent with the chosen account's token
        val chooser = Intent(ACTION_SIGN_IN).setPackage(context.packageName).putExtra(EXTRA_ID_TOKEN, account.name)
        return Tasks.forResult(BeginSignInResult(PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE)))
    }

    /**
     * A missing token throws IllegalStateException here, where the real client throws
     * ApiException.
     */
    fun getSignInCredentialFromIntent(data: Intent?) =
        SignInCredential(checkNotNull(data?.getStringExtra(EXTRA_ID_TOKEN)) { "No credential in the result" })

    /**
     * Does nothing and succeeds at once, where the real client also clears the saved sign-in
     * state.
     */
    fun signOut(): Task<Void> = Tasks.forResult(null)

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.api.identity.SIGN_IN"
        const val EXTRA_ID_TOKEN = "id_token"
    }
}

class SignInCredential(val googleIdToken: String)

class BeginSignInResult(val pendingIntent: PendingIntent)

/** The request, its own builder; the stand-in reads none of its options. */
class BeginSignInRequest private constructor() {
    fun setGoogleIdTokenRequestOptions(options: GoogleIdTokenRequestOptions) = this
    fun setAutoSelectEnabled(enabled: Boolean) = this
    fun build() = this

    class GoogleIdTokenRequestOptions private constructor() {
        fun setSupported(supported: Boolean) = this
        fun setServerClientId(serverClientId: String) = this
        fun setFilterByAuthorizedAccounts(filter: Boolean) = this
        fun build() = this

        companion object {
            @JvmStatic fun builder() = GoogleIdTokenRequestOptions()
        }
    }

    companion object {
        @JvmStatic fun builder() = BeginSignInRequest()
    }
}
