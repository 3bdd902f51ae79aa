/*
 * The three outcomes the SDK reports to the merchant: a payment answer, a failed connection, or a
 * cancel by the user.
 */
package net.calnero.paytm.nativesdk.base

import android.os.Bundle

/**
 * The merchant's callback for the outcome of a payment. The merchant app implements it and hands it
 * in through DependencyProvider.
 */
interface CallbackListener {
    fun onTransactionResponse(bundle: Bundle?, status: String?, message: String?)
    fun networkError()
    fun onBackPressedCancelTransaction()
}
