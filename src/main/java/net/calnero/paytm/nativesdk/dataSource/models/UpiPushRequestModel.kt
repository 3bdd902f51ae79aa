/*
 * UPI push payment request. The automatic-payment flag and subscription maximum amount are set
 * after construction and default to false and null.
 */
package net.calnero.paytm.nativesdk.dataSource.models

import androidx.annotation.Keep

@Keep
class UpiPushRequestModel(
    paymentFlow: String,
    val upiId: String,
    val bankAccountJson: String,
    val merchantDetailsJson: String,
    val enableCollectCustomPolling: Boolean = false
) : PaymentRequestModel(paymentFlow) {
    var isAutomaticPayment = false
    var subscriptionMaxAmount: String? = null
}
