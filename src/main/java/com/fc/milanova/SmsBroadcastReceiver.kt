/*
 * Handles SMS Retriever broadcasts: on success it takes the first 4–6 digit number from the
 * message and logs only whether one was found, on timeout it logs the timeout, and for any other
 * status it logs an error.
 */
package com.fc.milanova

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * BroadcastReceiver that receives SMS messages intercepted by SmsRetriever API
 */
class SmsBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("SmsReceiver", ">>>> onReceive TRIGGERED <<<<")
        Log.d("SmsReceiver", ">>>> onReceive TRIGGERED <<<<")
        Log.d("SmsReceiver", "onReceive called!")
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
            Log.d("SmsReceiver", "Intent action matched")
            Log.d("SmsReceiver", "Intent action matches SMS_RETRIEVED")
            val extras = intent.extras
            // A missing or non-Status extra gives null, which falls through to the error branch
            // and logs a null code.
            val status = extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
            Log.d("SmsReceiver", "Status code: ${status?.statusCode}")
            when (status?.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val message = extras?.getString(SmsRetriever.EXTRA_SMS_MESSAGE)
                    Log.d("SmsReceiver", "Full SMS message received (${message?.length ?: 0} chars)")
                    // Whole runs of 4 to 6 digits only: in "Code 123456 ok" it finds "123456",
                    // while "1234567" gives no match because no word boundary follows the sixth
                    // digit.
                    val otpMatcher = Regex("\\b\\d{4,6}\\b").find(message ?: "")
                    val otp = otpMatcher?.value ?: ""
                    // The extracted code is never passed on or stored; its value does not leave
                    // this method.
                    Log.d("SmsReceiver", "Extracted OTP: ${if (otp.isEmpty()) "none" else "[redacted]"}")
                }
                CommonStatusCodes.TIMEOUT -> {
                    Log.d("SmsReceiver", "Timeout – no SMS received within 5 minutes")
                }
                else -> {
                    Log.e("SmsReceiver", "Error status: ${status?.statusCode}")
                }
            }
        } else {
            Log.d("SmsReceiver", "Intent action mismatch")
        }
    }

}
