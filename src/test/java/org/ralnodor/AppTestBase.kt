/*
 * Runs each Robolectric test against a local replacement server on the port of the app's server
 * URL setting, so the real Retrofit client talks to it. Helpers launch MainActivity with an
 * optional view link, read the screen's text and fetch view models from the activity's provider.
 * Others keep flows collected and sign in. The tests call await, which drives the main looper
 * while background requests run, in place of fixed sleeps.
 */
package org.ralnodor

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ServerReplacement
import java.time.Duration

/** The app against the server replacement, at the port of its base-URL setting. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app get() = RuntimeEnvironment.getApplication() as App
    lateinit var server: ServerReplacement
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startServer() {
        // The server must be listening before start, because the activity's view models request
        // from it as soon as they are collected.
        server = ServerReplacement(Uri.parse(app.getString(R.string.server_url)).port)
    }

    @After
    fun stopServer() = server.server.shutdown()

    fun start(link: String? = null) {
        // setup runs create, start and resume, so onCreate has already handled the link's intent
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, link?.let(::view)).setup()
    }

    fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    fun screenText() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

    /**
     * Uses the activity as owner, so it returns the same instance the activity got from by
     * viewModels().
     */
    inline fun <reified T : ViewModel> viewModel() = ViewModelProvider(activity)[T::class.java]

    fun collect(flow: Flow<*>) = activity.lifecycleScope.launch { flow.collect {} }

    fun signIn() = runBlocking { app.signInInteractor.signIn("alice@gmail.com") }

    /** Runs the main looper, its clock with it, until the condition holds, for at most about five seconds. */
    fun await(condition: () -> Boolean): Boolean {
        // Each of the 250 rounds advances the paused looper clock by 20 ms, running due tasks and
        // delays. It then sleeps 20 ms of real time so network threads progress. False means the
        // condition never held.
        repeat(250) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }
}
