/*
 * Holds the data passed between the server, the interactors and the screens. That covers server
 * answers such as MainInfo, plans, products and settings, the UI models built from them, and the
 * states and results that screens observe. MainInfoResult, UiState, Resource and the error states
 * carry outcome and failure side by side, so old data can stay next to a reported error.
 * countryFlag and isBlockingError are helpers over these values.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.ProductDetails
import retrofit2.HttpException

data class ConnectedServer(val countryCode: String, val name: String)

data class MainInfo(
    val ip: Ip,
    val subscription: Subscription?,
    val banner: Banner?,
    val items: List<Item>,
    val pinnedItems: List<Item>,
) {
    data class Ip(val countryCode: String, val location: String)
    data class Subscription(val name: String, val isActive: Boolean, val endTime: Long, val startTime: Long)
    data class Banner(val message: String)
    data class Item(val id: String)
    data class Status(val title: String, val value: String)
}

/** One load of main info: on a failed load, the last main info loaded before it, and the error. */
data class MainInfoResult(val mainInfo: MainInfo?, val error: Throwable?)

class Event<T>(val content: T) {
    var hasBeenHandled = false
}

data class SubscriptionUiModel(val name: String, val isActive: Boolean, val endTime: Long, val startTime: Long)

data class MainUiModel(
    val location: String,
    val statusText: String?,
    val subscription: SubscriptionUiModel?,
    val isConnected: Boolean,
    val banner: String?,
    val items: List<String>,
    val pinnedItems: List<String>,
)

sealed class UiState {
    object Loading : UiState()
    data class Success(val model: MainUiModel) : UiState()
    data class Error(val error: Throwable?) : UiState()
}

/** The flag emoji of a two-letter country code: each letter becomes its regional indicator symbol. */
fun countryFlag(code: String) = code.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")

/** True when the server rejects the session. */
fun isBlockingError(error: Throwable) = error is HttpException && error.code() == 401

/**
 * Plans' value, free plans and subscription products pass into ChoosePlanInteractor's triple
 * unchanged.
 */
object PlanModels {
    /**
     * durationSeconds is split into display units; 97200 seconds, which is 27 hours, becomes 1 day
     * and 3 hours.
     */
    data class FreePlan(val id: String, val name: String, val durationSeconds: Int, val limit: String?)
    data class Product(val id: String, val name: String, val isAvailable: Boolean)
    /** The server's answer for the plan screen. */
    data class Plans(val value: Int, val freePlans: List<FreePlan>, val products: List<Product>)
}

/**
 * Each part pairs a count with a plurals resource, largest unit first, such as (1, R.plurals.day).
 */
data class FreePlanItem(val id: String, val name: String, val parts: List<ValuePair<Int, Int>>, val limit: String?)

data class SubscriptionItem(val id: String, val name: String, val isAvailable: Boolean, val details: ProductDetails?)

/**
 * Each ValuePair holds a section's items and its optional details text, which the tests take from
 * the view model's productDetails map.
 */
data class ChoosePlanData(
    @JvmField val value: Int,
    @JvmField val availableFreePlansData: ValuePair<List<FreePlanItem>, String?>,
    @JvmField val availableSubsData: ValuePair<List<SubscriptionItem>, String?>,
    @JvmField val error: ErrorState?,
) {
    /**
     * Failed is the only error; null means there is no error to show.
     */
    sealed class ErrorState {
        object Failed : ErrorState()
    }
}

data class ConsumablesData(
    @JvmField val availableInappsData: List<SubscriptionItem>,
    @JvmField val inapps: String?,
    @JvmField val error: ErrorState?,
) {
    sealed class ErrorState {
        object Failed : ErrorState()
    }
}

data class GeneralInfo(val title: String, val text: String)

/**
 * AdMob ads load by unit id and Yandex ones by block id; ShowAdTask passes either one to loadAd as
 * the unit id.
 */
sealed class AdSource {
    data class AdMob(val unitId: String) : AdSource()
    data class Yandex(val blockId: String, val yandexData: String?) : AdSource()
}

sealed class AdUiState {
    /**
     * isReady is false while an ad is pending and true once ShowAdTask finishes.
     */
    data class Idle(val isReady: Boolean) : AdUiState()
}

/** The server's answer to an applied promo or referral code. */
data class MainEvent(val message: String)

/**
 * Success carries the answer; Error carries what was thrown, such as an HttpException with its
 * status code.
 */
sealed class Resource<out T> {
    data class Success<T>(val data: T) : Resource<T>()
    data class Error(val error: Throwable) : Resource<Nothing>()
}

class ResultLiveData<T> : MutableLiveData<T>()
