/*
 * A UPI collect request; customBankPage starts false and is posted along with upiId.
 */
package net.calnero.paytm.nativesdk.dataSource.models

import androidx.annotation.Keep

@Keep
class UpiCollectRequestModel(paymentFlow: String, val upiId: String) : PaymentRequestModel(paymentFlow) {
    var customBankPage = false
}
