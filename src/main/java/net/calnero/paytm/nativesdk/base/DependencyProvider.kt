/*
 * The merchant's order, result listener and analytics sink are kept here for the whole process.
 * PaymentsHelper reads them again each time it starts or answers a payment, so a later set changes
 * only later calls. Each getter returns whatever was last set, null included, so callers must
 * allow for null.
 */
package net.calnero.paytm.nativesdk.base

/**
 * Holds what the merchant app hands in. Any of it may be lost while another app is in front.
 */
object DependencyProvider {
    private var merchantHelper: MerchantHelper? = null
    private var callbackListener: CallbackListener? = null
    private var eventLogger: EventLogger? = null

    fun getMerchantHelper(): MerchantHelper? = merchantHelper

    fun setMerchantHelper(helper: MerchantHelper?) {
        merchantHelper = helper
    }

    fun getCallbackListener(): CallbackListener? = callbackListener

    fun setCallbackListener(listener: CallbackListener?) {
        callbackListener = listener
    }

    fun getEventLogger(): EventLogger? = eventLogger

    fun setEventLogger(logger: EventLogger?) {
        eventLogger = logger
    }
}
