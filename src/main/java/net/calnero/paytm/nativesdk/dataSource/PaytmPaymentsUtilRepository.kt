/*
 * Holds the listener for the wallet app's user-match answer as one global, so a new assignment
 * replaces the earlier listener.
 */
package net.calnero.paytm.nativesdk.dataSource

object PaytmPaymentsUtilRepository {
    /** Set by the merchant app before it starts ResultActivity with check_mobile_match. */
    var checkLoggedInUserMatchListener: CheckLoggedInUserMatchListener? = null
}

/** Gets 1 when the wallet app's user matches, 2 when not, 6 when no answer could be had. */
fun interface CheckLoggedInUserMatchListener {
    fun onResult(status: Int)
}
