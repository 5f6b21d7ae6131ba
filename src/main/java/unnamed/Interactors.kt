/*
 * Sits between view models and ServerApi. Each interactor wraps a server call in a cold flow, so
 * nothing is requested until a view model collects it, and every new collection requests again.
 * HomeRepository keeps the session in preferences and supplies the user id that main info, item
 * updates and promo codes send. Plan and consumable products are paired with store details from
 * BillingDataSource. The remaining classes are callbacks for MainActivityViewModel and
 * AdsViewModel: they post promo results to liveResult, run the delayed rewarded ad and resume its
 * loading.
 */
package unnamed

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import org.ralnodor.MainActivityViewModel
import org.ralnodor.ui.screens.AdsViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** The session store (user id, saved promo code) and the server's answers that the home screen needs. */
class HomeRepository(private val api: ServerApi, private val prefs: SharedPreferences) {
    fun getUserId(): String? = prefs.getString(USER_ID, null)

    /**
     * apply writes to disk in the background but updates the in-memory values at once, so
     * getUserId sees the new id straight away; a null id removes the key, and getUserId answers
     * null again.
     */
    fun saveUserId(userId: String?) = prefs.edit().putString(USER_ID, userId).apply()

    fun savePromoCode(code: String) = prefs.edit().putString(PROMO_CODE, code).apply()

    /**
     * The user id is read when the flow is collected, not when it is built, so a sign-in between
     * the two is sent.
     */
    fun applyPromoCode(code: String) = flow { emit(api.applyPromoCode(getUserId(), code)) }

    suspend fun getAppSettings(refresh: Boolean) = api.settings()

    companion object {
        const val USER_ID = "user_id"
        const val PROMO_CODE = "promo_code"
    }
}

interface MainInteractor

class MainInfoInteractor(
    private val api: ServerApi,
    private val repository: HomeRepository,
    private val vpnInteractor: VpnInteractor,
) : MainInteractor {
    private var lastMainInfo: MainInfo? = null

    /** Main info, loaded once a collection, with the VPN's status, reconnect event and connected server. */
    fun observeMainInfo(refresh: Boolean, withVpnState: Boolean) =
        combine(flow { emit(loadMainInfo()) }, vpnInteractor.status, vpnInteractor.connectedServer, ::Triple)

    /**
     * A successful load replaces the cached info. A failed one keeps it, so the result carries the
     * previous info, or null if none ever loaded, next to the error.
     */
    private suspend fun loadMainInfo() = try {
        MainInfoResult(api.mainInfo(repository.getUserId()).also { lastMainInfo = it }, null)
    } catch (e: Exception) {
        MainInfoResult(lastMainInfo, e)
    }

    fun updateItems(items: List<String>, pinnedItems: List<String>) =
        flow { emit(api.updateItems(repository.getUserId(), items, pinnedItems)) }
}

class ChooseCountryInteractor(private val api: ServerApi) {
    fun getCountries() = flow { emit(api.countries()) }
}

/** Each product paired with the store details that billing has for its id. */
private fun BillingDataSource.withDetails(products: List<PlanModels.Product>, productType: String) =
    getProductDetails(products.map { it.id }, productType).let { details -> products.map { ValuePair(it, details[it.id]) } }

class ChoosePlanInteractor(private val api: ServerApi, private val billing: BillingDataSource) {
    fun getPlans(refresh: Boolean) = flow {
        val plans = api.plans()
        emit(ValueTriple(plans.value, plans.freePlans, billing.withDetails(plans.products, BillingClient.ProductType.SUBS)))
    }
}

class ConsumablesInteractor(private val api: ServerApi, private val billing: BillingDataSource) {
    fun getProducts() = flow { emit(billing.withDetails(api.consumables(), BillingClient.ProductType.INAPP)) }
}

class GeneralInfoInteractor(private val api: ServerApi) {
    fun getGeneralInfo() = flow { emit(api.generalInfo()) }
}

class SignInInteractor(private val api: ServerApi, private val repository: HomeRepository) {
    /**
     * The server's answer replaces any stored user id.
     */
    suspend fun signIn(idToken: String) = repository.saveUserId(api.signIn(idToken))

    fun clearSession() = repository.saveUserId(null)
}

class PromoCodeValueAction(private val viewModel: MainActivityViewModel, continuation: Continuation<*>?) :
    suspend (MainEvent) -> Unit {
    /**
     * postValue lets this run off the main thread; observers see only the latest of the values
     * posted before the main thread runs.
     */
    override suspend fun invoke(event: MainEvent) = viewModel.liveResult.postValue(Resource.Success(event))
}

class PromoCodeFlowAction(private val viewModel: MainActivityViewModel, continuation: Continuation<*>?) :
    suspend (FlowCollector<MainEvent>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<MainEvent>, error: Throwable) =
        viewModel.liveResult.postValue(Resource.Error(error))
}

/** Waits, resolves the ad source, loads the ad for the user and shows it; the state always ends Idle(true). */
class ShowAdTask(
    private val delayMs: Long,
    private val viewModel: AdsViewModel,
    private val activity: ComponentActivity,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The delay comes first, so the caller's state holds during it; a cancellation during
            // the delay goes straight to finally.
            delay(delayMs)
            val unitId = when (val source = viewModel.resolveAdUnit()) {
                is AdSource.AdMob -> source.unitId
                is AdSource.Yandex -> source.blockId
            }
            (viewModel.loadAd(activity, unitId) as RewardedAd?)?.show(activity)
        } catch (e: Exception) {
            ErrorLogger.log(e)
        } finally {
            // finally runs on success, on failure, on a null ad and on cancellation alike, so the
            // ad state always ends ready.
            viewModel.adStateFlow.value = AdUiState.Idle(true)
        }
    }
}

/** Resumes loadAd with the loaded ad, which carries the user id for reward checks, or with null. */
class AdLoadCallback(private val userId: String, private val continuation: CancellableContinuation<Any?>) :
    RewardedAd.LoadCallback() {
    override fun onAdLoaded(ad: RewardedAd) {
        // Set before resuming, so the ad already carries the user when loadAd returns it.
        ad.userId = userId
        continuation.resume(ad)
    }

    /**
     * A failed load resumes with null, and ShowAdTask then shows nothing.
     */
    override fun onAdFailedToLoad(message: String) = continuation.resume(null)
}
