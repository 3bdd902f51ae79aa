/*
 * Holds a UPI id and bank account JSON, without any payment flow.
 */
package net.calnero.paytm.nativesdk.dataSource.models

import androidx.annotation.Keep

@Keep
class UpiDataRequestModel(val upiId: String, val bankAccountJson: String)
