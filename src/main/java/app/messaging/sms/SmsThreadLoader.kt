/*
 * Builds a list of messages from the device SMS and MMS providers on a background coroutine. Each
 * provider is queried newest first and its rows are turned into `Message` objects by
 * `SmsProvider`. When `uniqueThreads` is set, those messages are cut to one per thread. MMS
 * messages also get extra details filled in. Both lists are merged, sorted newest first and passed
 * to the callback on the main thread.
 */
package app.messaging.sms

import android.content.Context
import android.provider.Telephony
import app.camera.SmsProvider
import com.evtavia.schedule.android.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SmsThreadLoader {
    fun loadSmsThreads(
        context: Context,
        callback: SmsProvider.MessagesCallback?,
        uniqueThreads: Boolean
    ) {
        // The list is only read and written inside the launched coroutine, so no locking is used.
        val messages: MutableList<Message> = ArrayList()
        val contentResolver = context.contentResolver

        // The call returns at once, and the result arrives later through the callback.
        CoroutineScope(Dispatchers.IO).launch {
            // Load SMS messages
            val smsProjection = arrayOf(
                Telephony.Sms._ID,
                Telephony.Sms.THREAD_ID,
                Telephony.Sms.ADDRESS,
                Telephony.Sms.DATE,
                Telephony.Sms.BODY,
                Telephony.Sms.TYPE,
                Telephony.Sms.READ
            )

            val smsCursor = contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                smsProjection,
                null,
                null,
                Telephony.Sms.DATE + " DESC"
            )

            // Process SMS messages
            if (smsCursor != null) {
                val smsMessages = SmsProvider.readSmsMessages(smsCursor)
                messages.addAll(if (uniqueThreads) SmsProvider.removeDuplicateThreads(smsMessages) else smsMessages)
                smsCursor.close()
            }

            // Load MMS messages
            val mmsProjection = arrayOf(
                Telephony.Mms._ID,
                Telephony.Mms.THREAD_ID,
                Telephony.Mms.DATE,
                Telephony.Mms.MESSAGE_BOX,
                Telephony.Mms.READ
            )

            val mmsCursor = contentResolver.query(
                Telephony.Mms.CONTENT_URI,
                mmsProjection,
                null,
                null,
                Telephony.Mms.DATE + " DESC"
            )

            // Process MMS messages
            if (mmsCursor != null) {
                val mmsMessages = SmsProvider.readMmsMessages(mmsCursor)
                val uniqueMmsMessages = SmsProvider.removeDuplicateThreads(mmsMessages)
                // Details are filled only for the MMS list that is actually added.
                SmsProvider.fillMmsDetails(contentResolver, if (uniqueThreads) uniqueMmsMessages else mmsMessages)
                messages.addAll(if (uniqueThreads) uniqueMmsMessages else mmsMessages)
                mmsCursor.close()
            }

            // Sort messages by date, newest first
            messages.sortWith(SmsDateComparator)

            // Remove duplicates if needed
            val result = if (uniqueThreads) SmsProvider.removeDuplicateThreads(messages) else messages

            // Deliver the result on the main thread
            launch(Dispatchers.Main) {
                // With a null callback the loaded list is simply dropped.
                callback?.onMessagesLoaded(result)
            }
        }
    }

    /**
     * Compares in reverse order to sort newest first. For dates 100 and 200, `compare(msg100,
     * msg200)` is `200.compareTo(100)`, which is positive, so the 200 message sorts first.
     */
    private object SmsDateComparator : Comparator<Message> {
        override fun compare(sms1: Message, sms2: Message): Int {
            return sms2.date.compareTo(sms1.date)
        }
    }
}
