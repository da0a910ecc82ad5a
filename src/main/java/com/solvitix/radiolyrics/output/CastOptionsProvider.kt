/*
 * Configures the Cast framework to use the default media receiver and to stop that receiver app
 * when a session ends, with no extra session providers.
 */
package com.solvitix.radiolyrics.output

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Google Cast SDKの初期化に使う`OptionsProvider`。既定のメディア受信機を使い、
 * セッション終了時に受信機アプリも停止させる。
 */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()

    /**
     * Returning null adds no session providers beyond the Cast framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
