package net.calnero.paytm.nativesdk.dataSource.models

import android.content.pm.ActivityInfo
import androidx.annotation.Keep

/**
 * activityInfo names the UPI app that the user chose, which is started with the order's deep link.
 */
@Keep
class UpiIntentRequestModel(
    paymentFlow: String,
    val selectedAppName: String,
    val activityInfo: ActivityInfo
) : PaymentRequestModel(paymentFlow)
