/*
 * Declares the app's HTTP endpoints for Retrofit. Each suspend call returns the Gson-decoded
 * answer or throws, with HttpException for non-2xx statuses. List parameters repeat their query
 * name once per element.
 */
package unnamed

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The app's server, reached through Retrofit at the base-URL setting (R.string.server_url). */
interface ServerApi {
    /**
     * A null userId leaves the query parameter out of the request.
     */
    @GET("main-info")
    suspend fun mainInfo(@Query("userId") userId: String?): MainInfo

    /** Sends the items' order; the answer is the order the server keeps. */
    @POST("items")
    suspend fun updateItems(
        @Query("userId") userId: String?,
        @Query("items") items: List<String>,
        @Query("pinnedItems") pinnedItems: List<String>,
    ): List<String>

    @GET("countries")
    suspend fun countries(): List<ConnectedServer>

    @GET("plans")
    suspend fun plans(): PlanModels.Plans

    @GET("consumables")
    suspend fun consumables(): List<PlanModels.Product>

    @GET("general-info")
    suspend fun generalInfo(): GeneralInfo

    @GET("settings")
    suspend fun settings(): AppSettings

    /**
     * Both values go in the query string; an unknown code gets an HTTP error, such as the 404 the
     * tests expect, which reaches the screen as Resource.Error.
     */
    @POST("promo")
    suspend fun applyPromoCode(@Query("userId") userId: String?, @Query("code") code: String): MainEvent

    /** Answers the user id for a Google id token. */
    @POST("sign-in")
    suspend fun signIn(@Query("idToken") idToken: String): String
}
