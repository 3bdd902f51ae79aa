/*
 * One order's identifiers, amount and transaction token. Outside code can change token only
 * through setTxnToken, and every field is copied into request bodies and wallet Intent extras.
 */
package net.calnero.paytm.nativesdk.base

/**
 * The merchant's order. baseUrl is the payment server's address, which the merchant app sets.
 */
class MerchantHelper(
    var mid: String?,
    var orderId: String?,
    txnToken: String?,
    var amount: String?,
    val baseUrl: String
) {
    var token: String? = txnToken
        private set

    fun setTxnToken(txnToken: String) {
        token = txnToken
    }
}
