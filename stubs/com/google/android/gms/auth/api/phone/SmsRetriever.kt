// Stand-in for Google Play services' SMS user consent, which can't be had here: listening starts at once
// and no message ever arrives.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object SmsRetriever {
    @JvmStatic
    fun getClient(context: Context) = SmsRetrieverClient()
}

class SmsRetrieverClient {
    /**
     * Succeeds at once, never asking Play services.
     */
    fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void?> = Tasks.forResult(null)
}
