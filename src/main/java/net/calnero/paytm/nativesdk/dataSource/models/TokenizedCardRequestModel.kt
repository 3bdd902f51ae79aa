/*
 * Payment request model for a tokenized card, built from card token data and CVV, with optional
 * EMI plan, bank and channel codes. isSingleClickEnable starts false and is set after
 * construction.
 */
package net.calnero.paytm.nativesdk.dataSource.models

import androidx.annotation.Keep

@Keep
class TokenizedCardRequestModel(
    val paymentMode: String,
    paymentFlow: String,
    val cardToken: String,
    val tokenExpiry: String,
    val TAVV: String,
    val lastFourDigits: String,
    val par: String,
    val authMode: String,
    val cardCvv: String,
    val emiPlanId: String?,
    val bankCode: String?,
    val channelCode: String?
) : PaymentRequestModel(paymentFlow) {
    var isSingleClickEnable = false
}
