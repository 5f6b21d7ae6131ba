/*
 * Turns the main-info stream into the screen's UiState, published as a StateFlow that runs only
 * while collected and starts as Loading. Each emission consumes its one-shot reconnect event, may
 * launch a reconnect, and maps the result to Success or Error through toUiModel. That stream is
 * combined with errorState, so a blocking failure from a reconnect overrides the current state
 * once. Each Success then sends the item ids back through updateItems before the pipeline moves
 * on.
 */
package org.ralnodor.ui.screens.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import unnamed.ConnectedServer
import unnamed.Event
import unnamed.MainInfo
import unnamed.MainInfoInteractor
import unnamed.MainUiModel
import unnamed.SubscriptionUiModel
import unnamed.UiState
import unnamed.VpnInteractor
import unnamed.countryFlag
import unnamed.isBlockingError

/**
 * Main screen ViewModel.
 *
 * Publishes [UiState] for the view to render.
 */
class MainViewModel(
    private val mainInfoInteractor: MainInfoInteractor,
    private val vpnInteractor: VpnInteractor,
) : ViewModel() {

    /**
     * One-shot error slot written only by reconnect; it stays null until the first failed
     * reconnect.
     */
    private val errorState: MutableStateFlow<Event<Throwable>?> = MutableStateFlow(null)

    /**
     * Exposed UI state as [StateFlow] so the Compose screen can collect it.
     */
    val uiState: StateFlow<UiState> =
        combine(
            mainInfoInteractor.observeMainInfo(false, true)
                .filterNotNull()
                .map { (result, statusAndEvent, server) ->
                    val (status, reconnectEvent) = statusAndEvent
                    // The event is consumed even when no server is connected.
                    val shouldReconnect = if (reconnectEvent.hasBeenHandled) {
                        null
                    } else {
                        // Marking the event handled means later emissions that carry the same
                        // event object yield null and do not start another reconnect.
                        reconnectEvent.hasBeenHandled = true
                        reconnectEvent.content
                    }
                    // A reconnect starts only when a server is connected and the event carried
                    // true; false or null skip it.
                    if (server != null && shouldReconnect == true) {
                        reconnect()
                    }
                    val mainInfo = result.mainInfo
                    val error = result.error
                    // Success needs main info and no blocking error, so main info that arrives
                    // with a non-blocking error still renders as Success and that error is
                    // dropped.
                    if (mainInfo != null && !(error != null && isBlockingError(error))) {
                        UiState.Success(toUiModel(mainInfo, status, server))
                    } else {
                        UiState.Error(error)
                    }
                },
            errorState,
        ) { state, errorEvent ->
            var error: Throwable? = null
            // Each error event is read once, so when combine reruns because the info stream
            // emitted, the handled event yields no error.
            if (errorEvent != null && !errorEvent.hasBeenHandled) {
                errorEvent.hasBeenHandled = true
                error = errorEvent.content
            }
            // Non-blocking errors are consumed but leave the state unchanged.
            if (error != null && isBlockingError(error)) UiState.Error(error) else state
        }.onEach { state ->
            if (state is UiState.Success) {
                // collect suspends this step until the update flow completes, so the next state
                // waits for it; the update itself runs on the IO dispatcher.
                val model = state.model
                // Failures here must not affect the published state.
                mainInfoInteractor.updateItems(model.items, model.pinnedItems)
                    .conflate()
                    .flowOn(Dispatchers.IO)
                    .catch { }
                    .collect()
            }
        }.catch { throwable ->
            emit(UiState.Error(throwable))
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = UiState.Loading,
        )

    /**
     * The coroutine runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
     */
    private fun reconnect() {
        viewModelScope.launch {
            // A failed reconnect is handed to errorState, which the state combines with.
            try {
                vpnInteractor.reconnect()
            } catch (e: Exception) {
                errorState.value = Event(e)
            }
        }
    }

    internal fun toUiModel(
        mainInfo: MainInfo,
        status: MainInfo.Status?,
        server: ConnectedServer?,
    ): MainUiModel {
        // The connected server's location wins over the one reported by the main info.
        val location = server?.let { countryFlag(it.countryCode) + " " + it.name }
            ?: (countryFlag(mainInfo.ip.countryCode) + " " + mainInfo.ip.location)
        // A null status gives a null status text; otherwise the title and value are joined by one
        // space.
        val statusText = status?.let { it.title + " " + it.value }
        val subscription = mainInfo.subscription?.let {
            SubscriptionUiModel(it.name, it.isActive, it.endTime, it.startTime)
        }
        // The connected flag is true only when a server is present, and items and pinned items are
        // reduced to their ids.
        return MainUiModel(
            location,
            statusText,
            subscription,
            server != null,
            mainInfo.banner?.message,
            mainInfo.items.map { it.id },
            mainInfo.pinnedItems.map { it.id },
        )
    }
}
