package io.vallavik.adnetwork

import android.content.Context
import android.os.Looper
import com.google.gson.JsonObject
import io.vallavik.adnetwork.api.Result
import io.vallavik.adnetwork.internal.ServiceHttpClient
import io.vallavik.adnetwork.internal.VallavikAdNetwork
import io.vallavik.adnetwork.models.container.Container
import io.vallavik.adnetwork.stubs.AdServerStub
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun context(): Context = RuntimeEnvironment.getApplication()

/** Points the SDK at the stand-in and starts it with the stand-in's container. */
fun startSdk(stub: AdServerStub): Result<Container> {
    AdServerStub.trust()
    ServiceHttpClient.CORE_API_SERVER_BASE_URI = stub.baseUrl
    ServiceHttpClient.TAGS_API_SERVER_BASE_URI = stub.tagsUrl
    return initSdk(AdServerStub.CONTAINER_ID)
}

fun initSdk(containerId: String): Result<Container> {
    var result: Result<Container>? = null
    VallavikAdNetwork.getInstance(context()).init(containerId) { result = it }
    return await { result }
}

/** Idles the main looper, where the SDK's callbacks run, until value gives non-null. */
fun <T> await(value: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(10)
    }
}

/** Every batch that the stand-in's tags path has received. */
fun AdServerStub.events(): List<JsonObject> =
    batchRequests.flatMap { request -> request.getAsJsonArray("batch").map { it.asJsonObject } }

fun JsonObject.adData(): JsonObject = getAsJsonObject("context").getAsJsonObject("adData")

fun Result<*>.message() = (this as Result.Error).error.message

/** A test that starts the SDK against its own stand-in. */
abstract class WithStandIn {
    protected val stub = AdServerStub()

    @Before
    fun start() {
        startSdk(stub)
    }

    /** Lets the SDK's last bid events reach the stand-in before Robolectric tears the app down. */
    @After
    fun stop() {
        Thread.sleep(300)
        stub.close()
    }
}
