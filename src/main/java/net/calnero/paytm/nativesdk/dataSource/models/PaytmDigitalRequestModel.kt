/*
 * Payment request model that pairs a PIN with the payment flow.
 */
package net.calnero.paytm.nativesdk.dataSource.models

import androidx.annotation.Keep

@Keep
class PaytmDigitalRequestModel(val pin: String, paymentFlow: String) : PaymentRequestModel(paymentFlow)
