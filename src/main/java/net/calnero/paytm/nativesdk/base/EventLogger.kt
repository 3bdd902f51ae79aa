/*
 * Receives analytics events and caught exceptions; the tests show ResultActivity sending its
 * payment flows under category CUI_SDK_PG.
 */
package net.calnero.paytm.nativesdk.base

/**
 * The merchant's analytics sink. The merchant app implements it and hands it in through
 * DependencyProvider.
 */
interface EventLogger {
    fun sendLogs(category: String, eventName: String, params: HashMap<String, String>)
    fun sendCrashLogs(source: String, method: String, exception: Exception)
}
