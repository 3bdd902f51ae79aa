/*
 * Drives ResultActivity and PaymentsHelper end to end against a local payment server. It covers
 * the wallet user-match check, each wallet flow's Intent and answer handling, the UPI intent round
 * trip through a chosen UPI app, and direct server payments. Started activities are answered
 * through Robolectric shadows. Results are compared as the strings MerchantApp records, and await
 * waits for answers from the server's thread.
 */
package net.calnero.paytm.nativesdk.dataSource.utils

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import net.calnero.paytm.nativesdk.base.DependencyProvider
import net.calnero.paytm.nativesdk.base.MerchantHelper
import net.calnero.paytm.nativesdk.dataSource.models.PaytmPaymentsBankModel
import net.calnero.paytm.nativesdk.dataSource.models.TokenizedCardRequestModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payments.PaymentServerStub
import payments.PaymentsHelper

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    /**
     * Fields are set up again for each test, so every test gets its own server on a new port and a
     * MerchantApp pointing at it.
     */
    private val server = PaymentServerStub()
    private val merchant = MerchantApp(server.baseUrl)
    /**
     * A UPI app with made-up names; the tests only check that the deep link Intent is aimed at
     * this component.
     */
    private val upiApp = ActivityInfo().apply { packageName = "com.example.upi"; name = "com.example.upi.Pay" }
    /**
     * The exact text ResultActivity looks for. The tests below show that it turns a push into a
     * collect retry and a balance call into TXN_FAILURE.
     */
    private val wrongUser = "The transaction could not be completed as you are logged in as a different user on Paytm app"
    /**
     * Extras that make ResultActivity run the user-match check with hash1.
     */
    private val match = arrayOf("check_mobile_match" to true, "USER_MOBILE_HASH" to "hash1")

    @After
    fun stop() = server.close()

    /**
     * Takes the next Intent the activity started for result and delivers resultCode and data as if
     * that screen had finished. This takes the Intent out of the queue, so a second call answers
     * the next one.
     */
    private fun answer(activity: Activity, resultCode: Int, data: Intent?) =
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)

    /**
     * The server's pending answer for the test order as MerchantApp records it; for example,
     * pending("UPI") is the answer for a collect.
     */
    private fun pending(mode: String) =
        "response {\"MID\":\"MID1\",\"ORDERID\":\"ORDER1\",\"TXNAMOUNT\":\"10.00\",\"PAYMENTMODE\":\"$mode\",\"STATUS\":\"PENDING\"} null null"

    @Test
    fun matchScreenAnswerReachesListenerAndClosesScreen() {
        // Each row holds the match screen's result code, its IF_USER_MATCHES value, and the status
        // the listener must get. A cancel gives 6 even when the extra says true.
        for ((resultCode, matches, status) in listOf(
            Triple(RESULT_OK, true, 1), Triple(RESULT_OK, false, 2), Triple(RESULT_CANCELED, true, 6)
        )) {
            val activity = launch(*match)
            val started = shadowOf(activity).peekNextStartedActivityForResult()
            // Request code 12 marks the match screen, apart from the payTypes 187 to 191.
            assertEquals(12, started.requestCode)
            assertEquals(ComponentName("net.calnero.paytm", "net.calnero.paytm.AJRUserPhoneMatchActivity"), started.intent.component)
            assertEquals("hash1", started.intent.getStringExtra("USER_MOBILE_HASH"))
            answer(activity, resultCode, Intent().putExtra("IF_USER_MATCHES", matches))
            assertEquals("match $status", merchant.calls.last())
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun missingWalletAppReportsNoMatchResult() {
        // With checkActivities on, starting an Intent that nothing resolves throws, as on a device
        // without the wallet app. ResultActivity then reports 6 and finishes at once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(launch(*match).isFinishing)
        assertEquals(listOf("match 6"), merchant.calls)
    }

    @Test
    fun finishInstanceClosesOpenScreen() {
        val activity = launch(*match)
        // This must finish the open screen and clear the static instance.
        ResultActivity.finishInstance()
        assertTrue(activity.isFinishing)
        assertNull(ResultActivity.getInstance())

        // Taking a screen through pause, stop and destroy must also leave no instance behind.
        Robolectric.buildActivity(ResultActivity::class.java, resultIntent(mapOf(*match))).setup().pause().stop().destroy()
        assertNull(ResultActivity.getInstance())
    }

    /** Starts payType, checks the wallet app's Intent, answers it with a response and checks the listener and event. */
    private fun walletRoundTrip(payType: Int, event: String, vararg extras: Pair<String, Any>) {
        val activity = launch("payType" to payType, *extras)
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(payType, started.requestCode)
        assertEquals(ComponentName("net.calnero.paytm", "net.calnero.paytm.SdkPaymentActivity"), started.intent.component)
        // Every extra passed in must reach the wallet Intent unchanged, along with the four order
        // fields startWallet adds.
        val expected = mapOf(*extras, "mid" to "MID1", "orderId" to "ORDER1", "txnToken" to "TOKEN1", "amount" to "10.00")
        // Comparing maps makes a missing extra show as null in the failure message.
        assertEquals(expected, expected.mapValues { started.intent.extras!!.get(it.key) })
        answer(activity, RESULT_OK, Intent().putExtra("response", "{}"))
        assertEquals(listOf("response {} null null"), merchant.calls)
        // Each wallet flow logs one event named for its payType, and upiPushResponse carries the
        // same response string.
        assertEquals(listOf("CUI_SDK_PG $event {upiPushMessage=, upiPushResponse={}}"), merchant.events)
    }

    /**
     * All seven push fields are checked against the Intent, including the Boolean extras.
     */
    @Test
    fun upiPush() = walletRoundTrip(
        188, "upi_push_flow", "paymentFlow" to "NONE", "upiId" to "payer@upi", "bankAccountJson" to "{\"acc\":1}",
        "merchantDetailsJson" to "{\"name\":\"Shop\"}", "enableCollectCustomPolling" to true,
        "isAutomaticPayment" to true, "subscriptionMaxAmount" to "500"
    )

    @Test
    fun fetchBalance() = walletRoundTrip(189, "fetch_balance", "upiId" to "payer@upi", "bankAccountJson" to "{}")

    @Test
    fun setMpin() = walletRoundTrip(190, "set_mpin", "upiId" to "payer@upi", "bankAccountJson" to "{}")

    /**
     * App invoke has no extras of its own, so only the order fields are checked.
     */
    @Test
    fun appInvoke() = walletRoundTrip(191, "app_invoke")

    @Test
    fun walletAnswerBranches() {
        // A cancelled wallet answer is sorted by its message. The two fixed words map to
        // networkError and back. The different-user text on a non-push payType maps to
        // TXN_FAILURE. Any other message gives a pending response that carries it.
        for ((payType, message, call) in listOf(
            Triple(188, "networkError", "networkError"),
            Triple(188, "onBackPressedCancelTransaction", "back"),
            Triple(188, "Bank declined", "response null pending Bank declined"),
            Triple(189, wrongUser, "response null TXN_FAILURE $wrongUser")
        )) {
            // calls is shared across the rows, so it is cleared for each one.
            merchant.calls.clear()
            answer(launch("payType" to payType), RESULT_CANCELED, Intent().putExtra("nativeSdkForMerchantMessage", message))
            assertEquals(listOf(call), merchant.calls)
        }
    }

    @Test
    fun walletAnswerRestoresWhatTheProviderLost() {
        val activity = launch("payType" to 191)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The provider is emptied only after the wallet screen has started. The answer still
        // reaches MerchantApp and the order is put back, which shows ResultActivity kept its own
        // copy.
        DependencyProvider.setMerchantHelper(null)
        DependencyProvider.setCallbackListener(null)
        shadowOf(activity).receiveResult(request, RESULT_OK, Intent().putExtra("response", "{}"))
        assertEquals(listOf("response {} null null"), merchant.calls)
        assertEquals("MID1", DependencyProvider.getMerchantHelper()?.mid)

        // A MerchantHelper with all fields null gets them refilled from the kept order, even when
        // the answer carries no data.
        val blank = MerchantHelper(null, null, null, null, "unused")
        DependencyProvider.setMerchantHelper(blank)
        shadowOf(activity).receiveResult(request, RESULT_OK, null)
        assertEquals(listOf("MID1", "ORDER1", "TOKEN1", "10.00"), listOf(blank.mid, blank.orderId, blank.token, blank.amount))
    }

    /** Waits for the UPI app that the server's deep link starts, and checks its Intent. */
    private fun awaitUpiApp(activity: ResultActivity): ResultActivity {
        // The UPI app starts only after the server answers on its own thread, so the looper is
        // spun until it appears.
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(187, started.requestCode)
        assertEquals(ComponentName("com.example.upi", "com.example.upi.Pay"), started.intent.component)
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        // The server builds this deep link from MID1, ORDER1 and 10.00.
        assertEquals("upi://pay?pa=MID1@bank&tr=ORDER1&am=10.00&cu=INR", started.intent.dataString)
        return activity
    }

    @Test
    fun upiIntentPaysDeepLinkAndReportsStatus() {
        // Without activityInfo, payType 187 starts nothing.
        assertNull(shadowOf(launch("payType" to 187)).nextStartedActivityForResult)

        val activity = awaitUpiApp(launch("payType" to 187, "paymentFlow" to "NONE", "activityInfo" to upiApp))
        // The UPI app's Status goes into the status request and the event. The listener then gets
        // the server's pending answer for the UPI_INTENT order.
        answer(activity, RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        merchant.awaitCall()
        assertEquals(listOf(pending("UPI_INTENT")), merchant.calls)
        assertEquals(listOf("CUI_SDK_PG upi_intent {upiIntentStatus=SUCCESS, upiPushMessage=, upiPushResponse=}"), merchant.events)
    }

    @Test
    fun upiIntentWithoutMerchantDetailsReportsUnknown() {
        val helper = DependencyProvider.getMerchantHelper()
        // The provider is null only while the activity object is built. It is set again before
        // setup runs create, so the payment goes out normally.
        DependencyProvider.setMerchantHelper(null)
        val controller = Robolectric.buildActivity(
            ResultActivity::class.java, resultIntent(mapOf("payType" to 187, "activityInfo" to upiApp)))
        DependencyProvider.setMerchantHelper(helper)
        val activity = awaitUpiApp(controller.setup().get())
        // With the order gone when the UPI app answers, the status request throws. The listener
        // then gets a pending UNKNOWN response and the crash is logged under
        // makeUPITransactionStatusRequest.
        DependencyProvider.setMerchantHelper(null)
        answer(activity, RESULT_OK, null)
        assertEquals(listOf("response null pending UNKNOWN"), merchant.calls)
        assertEquals("crash makeUPITransactionStatusRequest", merchant.events.last())
    }

    @Test
    fun pushAsDifferentUserRetriesAsCollect() {
        // A push refused because a different user is logged in is retried as a UPI collect on the
        // server, and the single event marks invalidUser=YES.
        answer(launch("payType" to 188, "upiId" to "payer@upi"), RESULT_CANCELED,
            Intent().putExtra("nativeSdkForMerchantMessage", wrongUser))
        merchant.awaitCall()
        assertEquals(listOf(pending("UPI")), merchant.calls)
        assertTrue(merchant.events.single().contains("invalidUser=YES"))
    }

    @Test
    fun serverPaidModel() {
        // A plain Activity is enough because a card paid through the server never passes through
        // ResultActivity. The server records CREDIT_CARD as its paymentMode.
        val card = TokenizedCardRequestModel(
            "CREDIT_CARD", "NONE", "tok", "12/30", "tavv", "1111", "par", "otp", "123", null, null, null)
        PaymentsHelper.makePayment(Robolectric.buildActivity(Activity::class.java).setup().get(), card)
        merchant.awaitCall()
        assertEquals(listOf(pending("CREDIT_CARD")), merchant.calls)
    }

    @Test
    fun serverRefusalAndUnreachableServer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A null token leaves txnToken out of the body, so the server refuses with 401. Its JSON
        // error body still reaches the listener as a response.
        DependencyProvider.setMerchantHelper(MerchantHelper("MID1", "ORDER1", null, "10.00", server.baseUrl))
        PaymentsHelper.makePayment(activity, PaytmPaymentsBankModel("1234", "NONE"))
        merchant.awaitCall()
        assertEquals(listOf("response {\"STATUS\":\"TXN_FAILURE\",\"RESPMSG\":\"Transaction token missing\"} null null"), merchant.calls)

        merchant.calls.clear()
        // With the server stopped the connection fails, so the listener gets networkError instead.
        server.close()
        PaymentsHelper.makePayment(activity, PaytmPaymentsBankModel("1234", "NONE"))
        merchant.awaitCall()
        assertEquals(listOf("networkError"), merchant.calls)
    }
}
