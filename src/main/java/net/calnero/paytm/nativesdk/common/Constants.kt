/*
 * String keys shared between the SDK and the merchant's listener.
 */
package net.calnero.paytm.nativesdk.common

object Constants {
    object SDKConstants {
        /** Bundle key of the raw response handed to CallbackListener.onTransactionResponse. */
        const val RESPONSE = "response"
    }
}
