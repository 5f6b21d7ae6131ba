package org.ralnodor.ui.screens.main

import android.os.Looper.getMainLooper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.ralnodor.AppTestBase
import org.robolectric.Shadows.shadowOf
import unnamed.ConnectedServer
import unnamed.Event
import unnamed.MainInfo
import unnamed.UiState

class MainScreenTest : AppTestBase() {
    @Test
    fun mainInfoReachesTheScreenAndTheItemOrderTheServer() {
        start()
        assertTrue(await { screenText() == "🇩🇪 Frankfurt\nFree\nInvite a friend, get a week free" })
        // The server records an order only when the app posts one, so waiting for a non-null list
        // makes the comparisons below see that post.
        assertTrue(await { server.items != null })
        assertEquals(listOf("speed", "servers", "account"), server.items)
        assertEquals(listOf("servers"), server.pinnedItems)
    }

    @Test
    fun connectedServerLocationWinsAndNullStatusGivesNoText() {
        start()
        val info = MainInfo(MainInfo.Ip("de", "Frankfurt"), null, null, listOf(MainInfo.Item("a")), emptyList())
        val connected = viewModel<MainViewModel>().toUiModel(info, null, ConnectedServer("nl", "Amsterdam"))
        assertEquals("🇳🇱 Amsterdam", connected.location)
        assertEquals(null, connected.statusText)
        assertTrue(connected.isConnected)
        // With no connected server the location comes from the info's ip entry, and the status
        // name and value join with a space: "Speed" and "10" give "Speed 10".
        val unconnected = viewModel<MainViewModel>().toUiModel(info, MainInfo.Status("Speed", "10"), null)
        assertEquals("🇩🇪 Frankfurt", unconnected.location)
        assertEquals("Speed 10", unconnected.statusText)
    }

    @Test
    fun reconnectEventReconnectsOnceAndOnlyWithAConnectedServer() {
        val vpn = app.vpnInteractor
        start()
        assertTrue(await { screenText().startsWith("🇩🇪") })
        vpn.status.value = null to Event(true)
        // Idling the main looper makes the event be handled now, while no server is connected, and
        // not after the next line sets one.
        shadowOf(getMainLooper()).idle()
        vpn.connectedServer.value = ConnectedServer("nl", "Amsterdam")
        assertTrue(await { screenText().startsWith("🇳🇱") })
        // The stub counts before its null check, so zero means reconnect was never called for an
        // event that came without a server.
        assertEquals(0, vpn.reconnects)
        vpn.status.value = MainInfo.Status("Speed", "10") to Event(true)
        assertTrue(await { screenText().contains("Speed 10") })
        vpn.connectedServer.value = ConnectedServer("de", "Berlin")
        assertTrue(await { screenText().startsWith("🇩🇪 Berlin") })
        // Still one after the server changes, so the earlier event is not acted on again.
        assertEquals(1, vpn.reconnects)
    }

    @Test
    fun blockingErrorGivesErrorWhileNonBlockingBesideMainInfoStaysSuccess() {
        app.homeRepository.saveUserId("user-never-issued")
        start()
        // The server refuses with 401 any user id it did not issue, so main info fails and the
        // screen shows that error.
        assertTrue(await { screenText() == "Error: HTTP 401 Client Error" })

        app.homeRepository.saveUserId(null)
        // A fresh ViewModelStore gives a new view model, which loads again instead of reusing one
        // already made.
        val loaded = ViewModelProvider(ViewModelStore(), app.viewModelFactory)[MainViewModel::class.java]
        collect(loaded.uiState)
        assertTrue(await { loaded.uiState.value is UiState.Success })
        server.server.shutdown()
        val offline = ViewModelProvider(ViewModelStore(), app.viewModelFactory)[MainViewModel::class.java]
        collect(offline.uiState)
        assertTrue(await { offline.uiState.value != UiState.Loading })
        assertEquals((loaded.uiState.value as UiState.Success).model, (offline.uiState.value as UiState.Success).model)
    }
}
