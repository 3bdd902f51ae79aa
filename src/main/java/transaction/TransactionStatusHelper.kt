/*
 * Posts the merchant's order with the status the UPI app reported to transactionStatus. The
 * server's answer goes unchanged to the merchant's listener through PaymentsHelper.respond.
 */
package transaction

import android.app.Activity

import payments.PaymentsHelper

object TransactionStatusHelper {
    /**
     * Asks the payment server for the status of the merchant's order and hands it to the listener.
     * Throws before it sends when there are no merchant details.
     */
    fun makeUPITransactionStatusRequest(activity: Activity, status: String) {
        PaymentsHelper.post(
            activity,
            "transactionStatus",
            PaymentsHelper.merchantJson().put("upiStatus", status),
            PaymentsHelper::respond
        )
    }
}
