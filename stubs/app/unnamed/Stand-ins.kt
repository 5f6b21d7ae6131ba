// Stand-ins for what can't be had here: the Play Store's billing (BillingDataSource), the ad SDK, which no registry
// serves (AdRequest, RewardedAd), and the VPN tunnel, a device (VpnInteractor).
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.android.billingclient.api.storeProductDetails
import kotlinx.coroutines.flow.MutableStateFlow

/** The store's details for product ids; nothing is ever purchased. */
class BillingDataSource {
    fun getProductDetails(productIds: List<String>, productType: String) =
        productIds.associateWith { storeProductDetails(it, productType) }
}

/** An ad request, made by its builder. */
class AdRequest(val builder: Builder) {
    class Builder {
        fun build() = AdRequest(this)
    }
}

/** A rewarded ad. */
class RewardedAd(val unitId: String) {
    /** Set by the app before showing, for the server's reward checks. */
    var userId: String? = null
    var shownOn: Activity? = null

    /**
     * Only records the activity, where a real rewarded ad would show itself over it and grant a
     * reward; no reward ever comes from here.
     */
    fun show(activity: Activity) {
        shownOn = activity
    }

    abstract class LoadCallback {
        abstract fun onAdLoaded(ad: RewardedAd)
        abstract fun onAdFailedToLoad(message: String)
    }

    companion object {
        /** Every ad requested, in order. */
        val requested = mutableListOf<RewardedAd>()

        /** Loads an ad for the unit and answers on the main thread; a blank unit id fails. */
        @JvmStatic fun load(context: Context, unitId: String, request: AdRequest, callback: LoadCallback) {
            val ad = RewardedAd(unitId).also { requested += it }
            Handler(context.mainLooper).post {
                if (unitId.isBlank()) callback.onAdFailedToLoad("No ad unit") else callback.onAdLoaded(ad)
            }
        }
    }
}

/** The tunnel: the connected server, the status with its reconnect event, and reconnects. */
class VpnInteractor {
    val connectedServer = MutableStateFlow<ConnectedServer?>(null)
    val status = MutableStateFlow<Pair<MainInfo.Status?, Event<Boolean>>>(null to Event(false))
    /** How many reconnects were asked for. */
    var reconnects = 0
        private set

    suspend fun reconnect() {
        reconnects++
        checkNotNull(connectedServer.value) { "No server to reconnect to" }
    }
}
