// Stand-in for the app's server (not to be had): a MockWebServer on this machine, at the port of the app's
// base-URL setting (R.string.server_url). It serves what ServerApi calls from server.json beside this file and
// computes its answers from the requests: sign-in issues a user id for the token, a user id it never issued is
// refused (401), known promo codes are applied and others refused (404), and the item order posted is kept and
// returned, by main-info too.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File

class ServerReplacement(port: Int) : Dispatcher() {
    /** What it serves; a test may change it. */
    val data = JsonParser.parseString(File("stubs/server/server.json").readText()).asJsonObject
    private val users = mutableSetOf<String>()
    var items: List<String>? = null
        private set
    var pinnedItems: List<String>? = null
        private set
    val server = MockWebServer().apply {
        dispatcher = this@ServerReplacement
        start(port)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/")
        val userId = url.queryParameter("userId")
        if (userId != null && userId !in users || userId == null && path == "promo") return MockResponse().setResponseCode(401)
        val answer: Any = when (path) {
            "sign-in" -> ("user-" + url.queryParameter("idToken")!!.substringBefore('@')).also { users += it }
            "promo" -> data["promo-codes"].asJsonObject[url.queryParameter("code")]?.let { mapOf("message" to it.asString) }
                ?: return MockResponse().setResponseCode(404).setBody("Unknown code")
            "items" -> url.queryParameterValues("items").filterNotNull().also {
                items = it
                pinnedItems = url.queryParameterValues("pinnedItems").filterNotNull()
            }
            "main-info" -> data[path].deepCopy().asJsonObject.apply {
                items?.let { add("items", ids(it)) }
                pinnedItems?.let { add("pinnedItems", ids(it)) }
            }
            else -> data[path] ?: return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(Gson().toJson(answer))
    }

    private fun ids(ids: List<String>) = JsonArray().apply { ids.forEach { add(JsonObject().apply { addProperty("id", it) }) } }
}
