/*
 * Registers two low-importance notification channels when the application process starts, so
 * notifications posted under CH_REC or CH_TRANSCRIBE find their channel already present.
 */
package com.solvitix.radiolyrics

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class RadioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_REC, "録音", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_TRANSCRIBE, "文字起こし", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Posting under any channel ID other than these two finds no channel registered here.
     */
    companion object {
        const val CH_REC = "recording"
        const val CH_TRANSCRIBE = "transcribe"
    }
}
