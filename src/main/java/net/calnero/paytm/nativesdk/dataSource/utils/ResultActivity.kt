/*
 * Runs one payment or UPI account step chosen by intent extras, or a mobile-number match check,
 * and turns the returned result into callbacks and log events. onCreate registers the instance in
 * the companion and, on first creation only, either launches the match activity or hands a request
 * model to PaymentsHelper according to payType. When a result returns, onActivityResult logs an
 * event and restores the merchant data and callback listener captured at construction into
 * DependencyProvider. It then reports through CallbackListener or the match listener. The
 * companion's single static reference lets finishInstance close the activity from outside.
 */
package net.calnero.paytm.nativesdk.dataSource.utils

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import transaction.TransactionStatusHelper

import payments.PaymentsHelper

import net.calnero.paytm.nativesdk.base.CallbackListener
import net.calnero.paytm.nativesdk.base.DependencyProvider
import net.calnero.paytm.nativesdk.base.MerchantHelper
import net.calnero.paytm.nativesdk.common.Constants.SDKConstants
import net.calnero.paytm.nativesdk.dataSource.PaytmPaymentsUtilRepository
import net.calnero.paytm.nativesdk.dataSource.models.UpiCollectRequestModel
import net.calnero.paytm.nativesdk.dataSource.models.UpiDataRequestModel
import net.calnero.paytm.nativesdk.dataSource.models.UpiIntentRequestModel
import net.calnero.paytm.nativesdk.dataSource.models.UpiPushRequestModel

class ResultActivity : AppCompatActivity() {
    /**
     * These are snapshots taken when the activity object is constructed. applyDependencies writes
     * them back into DependencyProvider only where it lacks them by the time a result arrives.
     */
    private val mid: String? = DependencyProvider.getMerchantHelper()?.mid
    private val orderId: String? = DependencyProvider.getMerchantHelper()?.orderId
    private val token: String? = DependencyProvider.getMerchantHelper()?.token
    private val amount: String? = DependencyProvider.getMerchantHelper()?.amount
    private val merchantHelper: MerchantHelper? = DependencyProvider.getMerchantHelper()
    /**
     * This listener is read once at construction and receives the mobile-match status: 1 for a
     * match, 2 for no match, 6 for a failed launch or an unusable result.
     */
    private val resultListener = PaytmPaymentsUtilRepository.checkLoggedInUserMatchListener
    private val callbackListener: CallbackListener? = DependencyProvider.getCallbackListener()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API level 26 alone leaves the orientation unspecified, and every other level is locked
        // to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The instance is registered before dispatching, so finishInstance can close it while the
        // launched flow is in front.
        setInstance(this)
        // A non-null saved state means the activity was recreated after the flow had already
        // started, so it is not started a second time.
        savedInstanceState ?: dispatchFlow()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the registration only if it still points here, so a newer instance stays.
        if (getInstance() === this) setInstance(null)
    }


    private fun dispatchFlow() {
        // When check_mobile_match is set, only the match check runs and payType is ignored.
        if (intent.getBooleanExtra("check_mobile_match", false)) {
            if (!startUserPhoneMatch()) {
                // Status 6 is also what the match result branch reports when no usable result
                // comes back.
                resultListener?.onResult(6)
                setInstance(null)
                finish()
            }
        } else handlePayType()
    }

    /**
     * Returns false instead of throwing when the explicit component cannot be started, so
     * dispatchFlow can report status 6 and finish.
     */
    private fun startUserPhoneMatch(): Boolean {
        return try {
            val matchIntent = Intent()
            matchIntent.putExtra(
                "USER_MOBILE_HASH",
                intent.getStringExtra("USER_MOBILE_HASH")
            )
            matchIntent.component = ComponentName(
                "net.calnero.paytm",
                "net.calnero.paytm.AJRUserPhoneMatchActivity"
            )
            // request code 12: user mobile match
            startActivityForResult(matchIntent, 12)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun handlePayType() {
        // The same numbers are matched as request codes in onActivityResult. Any other value,
        // including the default 0, starts nothing.
        when (intent.getIntExtra("payType", 0)) {
            // UPI intent
            187 -> {
                val activityInfo =
                    intent.getParcelableExtra<ActivityInfo?>("activityInfo")
                // If the activityInfo extra is missing, no payment is started.
                if (activityInfo != null) {
                    PaymentsHelper.makePayment(
                        this, UpiIntentRequestModel(
                            intent.getStringExtra("paymentFlow") ?: "",
                            intent.getStringExtra("selectedAppName") ?: "",
                            activityInfo
                        )
                    )
                }
            }
            // UPI push
            188 -> {
                PaymentsHelper.makePayment(
                    this,
                    UpiPushRequestModel(
                        intent.getStringExtra("paymentFlow") ?: "",
                        intent.getStringExtra("upiId") ?: "",
                        intent.getStringExtra("bankAccountJson") ?: "",
                        intent.getStringExtra("merchantDetailsJson") ?: "",
                        intent.getBooleanExtra("enableCollectCustomPolling", false)
                    ).apply {
                        // These two fields are not constructor parameters. subscriptionMaxAmount
                        // stays null when the extra is absent.
                        isAutomaticPayment = intent.getBooleanExtra("isAutomaticPayment", false)
                        subscriptionMaxAmount = intent.getStringExtra("subscriptionMaxAmount")
                    }
                )
            }
            // UPI fetch balance
            189 -> {
                PaymentsHelper.fetchBalance(
                    this, UpiDataRequestModel(
                        intent.getStringExtra("upiId") ?: "",
                        intent.getStringExtra("bankAccountJson") ?: ""
                    )
                )
            }
            // UPI set MPIN
            190 -> {
                PaymentsHelper.setMpin(
                    this, UpiDataRequestModel(
                        intent.getStringExtra("upiId") ?: "",
                        intent.getStringExtra("bankAccountJson") ?: ""
                    )
                )
            }
            // app invoke
            191 -> {
                PaymentsHelper.startAppInvoke(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Either extra may be null. The log then records empty strings for it.
        val strResponse = data?.getStringExtra("response")
        val upiPushMessage = data?.getStringExtra("nativeSdkForMerchantMessage")
        val customEventParams = HashMap<String, String>()
        customEventParams["upiPushMessage"] = upiPushMessage ?: ""
        customEventParams["upiPushResponse"] = strResponse ?: ""
        // Detection depends on an exact match with this message, both here and in the retry branch
        // below, so any change in wording disables both.
        val wrongAccount ="The transaction could not be completed as you are logged in as a different user on Paytm app"
        // invalidUser is flagged only for request code 188. The same condition later triggers the
        // UPI collect retry.
        if (requestCode == 188 && resultCode == RESULT_CANCELED && upiPushMessage == wrongAccount) {
                customEventParams["invalidUser"] = "YES"
        } else if (requestCode == 187) {
            customEventParams["upiIntentStatus"] = data?.getStringExtra("Status")
                ?: "N/A"
        }

        // Request code 12 maps to an empty name, so the mobile-match result is never logged.
        val eventName = when (requestCode) {
            190 -> "set_mpin"
            189 -> "fetch_balance"
            188 -> "upi_push_flow"
            191 -> "app_invoke"
            187 -> "upi_intent"
            else -> ""
        }
        if (eventName != "") DependencyProvider.getEventLogger()
            ?.sendLogs("CUI_SDK_PG", eventName, customEventParams)

        // This must run before the callbacks below so DependencyProvider has a callback listener
        // and merchant data again, even if they were cleared while the other activity was in
        // front.
        applyDependencies()

        when (requestCode) {
            187 -> {
                // The activity is finished when no listener is available, but execution still goes
                // on to the status request.
                if (DependencyProvider.getCallbackListener() == null) finishInstance()
                try {
                    // If this throws, the listener gets a pending response with reason UNKNOWN and
                    // the exception is sent as a crash log.
                    TransactionStatusHelper.makeUPITransactionStatusRequest(this, "NONE")
                } catch (e: Exception) {
                    DependencyProvider.getCallbackListener()?.onTransactionResponse(
                        null,
                        "pending",
                        "UNKNOWN"
                    )
                    DependencyProvider.getEventLogger()?.sendCrashLogs(
                        "net.calnero.paytm.nativesdk.data",
                        "makeUPITransactionStatusRequest",
                        e
                    )
                }

            }
            188,
            189,
            190,
            191 -> {
                if (DependencyProvider.getCallbackListener() == null) finishInstance()
                // UPI push cancelled because of a different logged in user: retry as UPI collect
                    if (requestCode == 188 && resultCode == RESULT_CANCELED &&
                    upiPushMessage == wrongAccount
                ) {
                    // Only paymentFlow and upiId carry over into the collect request.
                    // customBankPage takes the push request's enableCollectCustomPolling extra.
                    val model = UpiCollectRequestModel(
                        intent.getStringExtra("paymentFlow") ?: "",
                        intent.getStringExtra("upiId") ?: "").apply {
                        customBankPage =
                            intent.getBooleanExtra("enableCollectCustomPolling", false)
                    }
                    PaymentsHelper.makePayment(this, model)
                }
                else if (resultCode == RESULT_CANCELED && upiPushMessage == wrongAccount) {
                    // Only request codes 189 to 191 reach this branch with the wrong-user message,
                    // because code 188 with that message took the retry above.
                    DependencyProvider.getCallbackListener()?.onTransactionResponse(
                        null,
                        "TXN_FAILURE",
                        wrongAccount
                    )
                } else if (strResponse != null && strResponse != "") {
                    // The order of branches matters here. A non-empty response is forwarded as a
                    // bundle under SDKConstants.RESPONSE before the message is checked for the
                    // networkError or back-press markers.
                    val resBundle = Bundle().apply {
                        putString(SDKConstants.RESPONSE, strResponse)
                    }
                    DependencyProvider.getCallbackListener()?.onTransactionResponse(
                        resBundle,
                        null,
                        null
                    )
                } else if (upiPushMessage.orEmpty().contains("networkError")) {

                    // This is a substring match, so any message containing networkError ends here.
                    DependencyProvider.getCallbackListener()?.networkError()

                } else if (upiPushMessage.orEmpty()
                        .contains("onBackPressedCancelTransaction")
                ) {

                    DependencyProvider.getCallbackListener()
                        ?.onBackPressedCancelTransaction()

                } else {
                    // This is the fallback: it reports pending and uses the message as the reason,
                    // which may be null.
                    DependencyProvider.getCallbackListener()?.onTransactionResponse(
                        null,
                        "pending",
                        upiPushMessage
                    )
                }
            }
            // user mobile match result
            12 -> {
                val extras = data?.extras
                // Worked cases: RESULT_OK with IF_USER_MATCHES true gives 1. RESULT_OK with the
                // flag false or absent gives 2. A cancelled result or one without extras gives 6.
                val status = if (resultCode == RESULT_OK && extras != null) {
                    if (extras.getBoolean("IF_USER_MATCHES", false))
                        1
                    else 2
                } else 6
                resultListener?.onResult(status)
                // The registration is cleared before finish. This ends the match flow and notifies
                // no CallbackListener.
                setInstance(null)
                finish()
            }
        }
    }

    /**
     * This only fills gaps, so values set after construction are kept. For example, if the
     * provider's helper has mid null and the snapshot has mid M1, mid becomes M1, while an
     * existing orderId is left as it is.
     */
    private fun applyDependencies() {
        // The helper is restored first so the field checks below read the restored object.
        if (DependencyProvider.getMerchantHelper() == null) merchantHelper?.let {
            DependencyProvider.setMerchantHelper(it)
        }
        if (DependencyProvider.getMerchantHelper()?.mid == null) mid?.let {
            DependencyProvider.getMerchantHelper()?.mid = it
        }
        if (DependencyProvider.getMerchantHelper()?.orderId == null) orderId?.let {
            DependencyProvider.getMerchantHelper()?.orderId = it
        }
        if (DependencyProvider.getMerchantHelper()?.token == null) token?.let {
            // The token is restored through setTxnToken rather than by assigning the token
            // property.
            DependencyProvider.getMerchantHelper()?.setTxnToken(it)
        }
        if (DependencyProvider.getMerchantHelper()?.amount == null) amount?.let {
            DependencyProvider.getMerchantHelper()?.amount = it
        }
        if (DependencyProvider.getCallbackListener() == null) callbackListener?.let {
            DependencyProvider.setCallbackListener(
                it
            )
        }
    }

    companion object {
        /**
         * Holds at most one activity. It is cleared by finishInstance, after the mobile-match
         * result and when the activity is destroyed.
         */
        private var currentInstance: ResultActivity? = null

        fun getInstance(): ResultActivity? {
            return currentInstance
        }

        /**
         * When no instance is registered, this only clears the reference.
         */
        fun finishInstance() {
            getInstance()?.finish()
            setInstance(null)
        }

        /**
         * Also called with null from dispatchFlow and the match result branch to drop the
         * reference.
         */
        fun setInstance(activity: ResultActivity?) {
            currentInstance = activity
        }
    }
}
