/*
 * Helpers for driving ResultActivity under Robolectric. MerchantApp puts itself everywhere the SDK
 * looks for merchant code and turns each callback into a string, so tests compare plain lists.
 * resultIntent and launch build and start the activity with the given extras. await spins the main
 * looper while the payment server answers on its own thread, which lets results posted with
 * runOnUiThread arrive.
 */
package net.calnero.paytm.nativesdk.dataSource.utils

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import net.calnero.paytm.nativesdk.base.CallbackListener
import net.calnero.paytm.nativesdk.base.DependencyProvider
import net.calnero.paytm.nativesdk.base.EventLogger
import net.calnero.paytm.nativesdk.base.MerchantHelper
import net.calnero.paytm.nativesdk.common.Constants.SDKConstants
import net.calnero.paytm.nativesdk.dataSource.CheckLoggedInUserMatchListener
import net.calnero.paytm.nativesdk.dataSource.PaytmPaymentsUtilRepository
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the merchant app in the tests: hands in its order and listeners, and records what they are told. */
class MerchantApp(baseUrl: String) : CallbackListener, EventLogger, CheckLoggedInUserMatchListener {
    /**
     * Listener callbacks in order. For example, "response {} null null" is a bundle holding {}
     * with null status and message.
     */
    val calls = mutableListOf<String>()
    /**
     * Analytics events as "category name params", with params sorted by key so the text is stable,
     * for example {upiPushMessage=, upiPushResponse={}}.
     */
    val events = mutableListOf<String>()

    /**
     * Constructing one overwrites all global SDK state, so each test's instance replaces the last
     * one. The order is always MID1, ORDER1, TOKEN1, 10.00.
     */
    init {
        DependencyProvider.setMerchantHelper(MerchantHelper("MID1", "ORDER1", "TOKEN1", "10.00", baseUrl))
        DependencyProvider.setCallbackListener(this)
        DependencyProvider.setEventLogger(this)
        PaytmPaymentsUtilRepository.checkLoggedInUserMatchListener = this
    }

    override fun onResult(status: Int) {
        calls += "match $status"
    }

    override fun onTransactionResponse(bundle: Bundle?, status: String?, message: String?) {
        // A null bundle prints as "null", which separates a wallet message such as "response null
        // pending UNKNOWN" from a server answer.
        calls += "response ${bundle?.getString(SDKConstants.RESPONSE)} $status $message"
    }

    override fun networkError() {
        calls += "networkError"
    }

    override fun onBackPressedCancelTransaction() {
        calls += "back"
    }

    override fun sendLogs(category: String, eventName: String, params: HashMap<String, String>) {
        events += "$category $eventName ${params.toSortedMap()}"
    }

    override fun sendCrashLogs(source: String, method: String, exception: Exception) {
        // Only the method name is kept, so tests check which call failed without depending on the
        // exception text.
        events += "crash $method"
    }

    /** Runs the main looper until the listener is called, as the payment server answers on another thread. */
    fun awaitCall() = await { calls.isNotEmpty() }
}

/**
 * Each extra uses the putExtra overload for its type. Any value that is not a Boolean, Int or
 * Parcelable is cast to String, so any other type throws ClassCastException.
 */
fun resultIntent(extras: Map<String, Any>) = Intent(RuntimeEnvironment.getApplication(), ResultActivity::class.java).apply {
    for ((name, value) in extras) when (value) {
        is Boolean -> putExtra(name, value)
        is Int -> putExtra(name, value)
        is Parcelable -> putExtra(name, value)
        else -> putExtra(name, value as String)
    }
}

/**
 * setup runs create, start and resume, so anything ResultActivity starts in those steps is visible
 * on its shadow right away.
 */
fun launch(vararg extras: Pair<String, Any>): ResultActivity =
    Robolectric.buildActivity(ResultActivity::class.java, resultIntent(mapOf(*extras))).setup().get()

/**
 * Idles the main looper and then checks, up to 500 times with 10 ms sleeps between, which gives a
 * condition about five seconds before the test fails. Idling first runs the work the server thread
 * posted.
 */
fun await(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
