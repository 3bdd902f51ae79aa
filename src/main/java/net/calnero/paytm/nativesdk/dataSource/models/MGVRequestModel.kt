/*
 * Payment request model that adds a template id to the payment flow.
 */
package net.calnero.paytm.nativesdk.dataSource.models

import androidx.annotation.Keep

@Keep
class MGVRequestModel(paymentFlow: String, val templateId: String) : PaymentRequestModel(paymentFlow)
