/*
 * Both paths take the order from DependencyProvider. The wallet path copies its fields into the
 * extras as they are, so a missing MerchantHelper gives null extras. The server path throws
 * through merchant() before any thread starts. The server's answer comes back on the main thread
 * and goes to the CallbackListener, except that a UPI intent answer with a deep link opens the
 * chosen UPI app instead. A failed connection or an answer that cannot be read calls networkError.
 */
package payments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import net.calnero.paytm.nativesdk.base.DependencyProvider
import net.calnero.paytm.nativesdk.base.MerchantHelper
import net.calnero.paytm.nativesdk.common.Constants.SDKConstants
import net.calnero.paytm.nativesdk.dataSource.models.*

/**
 * Starts each payment. The wallet app's flows start its payment screen for result, with the payType
 * as request code; ResultActivity reads the answer by it. The other models go to the payment server.
 */
object PaymentsHelper {
    // An explicit component, so each wallet request goes only to this package's payment screen and
    // not to any app that could resolve the Intent.
    private const val WALLET_PACKAGE = "net.calnero.paytm"
    private const val WALLET_SCREEN = "net.calnero.paytm.SdkPaymentActivity"

    // A push goes to the wallet with request code 188 and never reaches the server. A model that
    // no branch of the when matches is still posted, with only the merchant fields and
    // paymentFlow.
    fun makePayment(activity: Activity, model: PaymentRequestModel) {
        if (model is UpiPushRequestModel) {
            startWallet(
                activity, 188, Intent()
                    .putExtra("paymentFlow", model.paymentFlow)
                    .putExtra("upiId", model.upiId)
                    .putExtra("bankAccountJson", model.bankAccountJson)
                    .putExtra("merchantDetailsJson", model.merchantDetailsJson)
                    .putExtra("enableCollectCustomPolling", model.enableCollectCustomPolling)
                    .putExtra("isAutomaticPayment", model.isAutomaticPayment)
                    .putExtra("subscriptionMaxAmount", model.subscriptionMaxAmount)
            )
            // Without this return the push would also be posted to the server.
            return
        }
        // merchantJson throws IllegalStateException when no MerchantHelper is set, so a missing
        // order fails here on the caller's thread.
        val body = merchantJson().put("paymentFlow", model.paymentFlow)
        // Each branch adds paymentMode and that mode's own fields to body in place, since put
        // returns the same object. Tokenized cards send the model's own paymentMode, for example
        // CREDIT_CARD in the tests. A null value such as a missing emiPlanId adds no key at all.
        when (model) {
            is UpiIntentRequestModel ->
                body.put("paymentMode", "UPI_INTENT").put("selectedAppName", model.selectedAppName)
            is UpiCollectRequestModel -> body.put("paymentMode", "UPI").put("upiId", model.upiId)
                .put("customBankPage", model.customBankPage)
            is PaytmDigitalRequestModel -> body.put("paymentMode", "BALANCE").put("pin", model.pin)
            is PaytmPaymentsBankModel -> body.put("paymentMode", "PPBL").put("pin", model.pin)
            is MGVRequestModel -> body.put("paymentMode", "MGV").put("templateId", model.templateId)
            is TokenizedCardRequestModel -> body.put("paymentMode", model.paymentMode)
                .put("cardToken", model.cardToken).put("tokenExpiry", model.tokenExpiry)
                .put("TAVV", model.TAVV).put("lastFourDigits", model.lastFourDigits)
                .put("par", model.par).put("authMode", model.authMode).put("cardCvv", model.cardCvv)
                .put("emiPlanId", model.emiPlanId).put("bankCode", model.bankCode)
                .put("channelCode", model.channelCode)
                .put("isSingleClickEnable", model.isSingleClickEnable)
        }
        // This runs on the main thread after the server answers. optString gives "" when deepLink
        // is absent, so such an answer goes straight to the listener even for a UPI intent.
        post(activity, "processTransaction", body) { answer ->
            val deepLink = answer.optString("deepLink")
            // UPI intent: the chosen UPI app pays the order's deep link and answers request 187.
            if (model is UpiIntentRequestModel && deepLink != "") activity.startActivityForResult(
                Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                    .setClassName(model.activityInfo.packageName, model.activityInfo.name), 187
            ) else respond(answer)
        }
    }

    // Requests 189 and 190 send only upiId and bankAccountJson; startWallet adds the order fields.
    fun fetchBalance(activity: Activity, model: UpiDataRequestModel) = startWallet(activity, 189, upiData(model))

    fun setMpin(activity: Activity, model: UpiDataRequestModel) = startWallet(activity, 190, upiData(model))

    // App invoke sends only the order fields and payType.
    fun startAppInvoke(activity: Activity) = startWallet(activity, 191, Intent())

    private fun upiData(model: UpiDataRequestModel) =
        Intent().putExtra("upiId", model.upiId).putExtra("bankAccountJson", model.bankAccountJson)

    // The payType is both an extra and the request code, so 188 to 191 must stay distinct from
    // each other and from 187, which the UPI app answers.
    private fun startWallet(activity: Activity, payType: Int, request: Intent) {
        // This path never throws on a missing order; each order extra is then null.
        val merchant = DependencyProvider.getMerchantHelper()
        request.setClassName(WALLET_PACKAGE, WALLET_SCREEN).putExtra("payType", payType)
            .putExtra("mid", merchant?.mid).putExtra("orderId", merchant?.orderId)
            .putExtra("txnToken", merchant?.token).putExtra("amount", merchant?.amount)
        activity.startActivityForResult(request, payType)
    }

    /** The merchant's order; throws when there are no merchant details. */
    internal fun merchantJson(): JSONObject {
        val merchant = merchant()
        // JSONObject.put with a null value stores nothing, so a null field is absent from the body
        // rather than sent as null. For example, a null token leaves txnToken out.
        return JSONObject().put("mid", merchant.mid).put("orderId", merchant.orderId)
            .put("txnToken", merchant.token).put("amount", merchant.amount)
    }

    // Used by both merchantJson and post; the message goes into the IllegalStateException.
    private fun merchant(): MerchantHelper =
        checkNotNull(DependencyProvider.getMerchantHelper()) { "No merchant details" }

    // Sends the whole answer as one string under RESPONSE, with status and message null. When no
    // listener is set, the answer is dropped.
    internal fun respond(answer: JSONObject) {
        DependencyProvider.getCallbackListener()?.onTransactionResponse(
            Bundle().apply { putString(SDKConstants.RESPONSE, answer.toString()) },
            null,
            null
        )
    }

    /**
     * Posts body as JSON to the payment server off the main thread, and hands its answer to onAnswer
     * on the main thread. A failed connection calls networkError().
     */
    internal fun post(activity: Activity, path: String, body: JSONObject, onAnswer: (JSONObject) -> Unit) {
        val url = URL("${merchant().baseUrl}/$path")
        // Each call starts its own thread, so several posts can answer in any order.
        Thread {
            // Any exception becomes null and is reported as networkError. That covers a refused
            // connection, an I/O failure, or an answer that is not one JSON object.
            val answer = try {
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // Status 400 and above is read from errorStream. A refusal such as 401 with a JSON
                // body therefore still reaches onAnswer as an answer, not as networkError.
                val stream =
                    if (connection.responseCode < 400) connection.inputStream else connection.errorStream
                JSONObject(stream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                null
            }
            // Switches back to the main thread, so the listener and startActivityForResult run on
            // the thread Android expects.
            activity.runOnUiThread {
                if (answer == null) DependencyProvider.getCallbackListener()?.networkError()
                else onAnswer(answer)
            }
        }.start()
    }
}
