/*
 * Payment request model carrying a PIN alongside the payment flow.
 */
package net.calnero.paytm.nativesdk.dataSource.models

import androidx.annotation.Keep

@Keep
class PaytmPaymentsBankModel(val pin: String, paymentFlow: String) : PaymentRequestModel(paymentFlow)
