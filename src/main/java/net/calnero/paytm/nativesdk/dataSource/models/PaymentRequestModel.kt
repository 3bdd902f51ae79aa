/*
 * Base of every payment request; paymentFlow is sent unchanged to the server or the wallet app.
 */
package net.calnero.paytm.nativesdk.dataSource.models

import androidx.annotation.Keep

@Keep
open class PaymentRequestModel(val paymentFlow: String)
