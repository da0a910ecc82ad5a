/*
 * Wraps the Cast framework and MediaRouter so a caller can list Cast-capable devices, connect to
 * one, and stream a URL to it. Discovery registers a router callback whose add, remove and change
 * events rebuild the routes flow. The connect method selects a route and parks its callback in
 * pending until the session listener reports a started or resumed session. Session state is
 * mirrored into connected, and onEnded fires only when a connected session goes away. Playback and
 * volume calls act on whatever session is current at call time, and release unregisters the
 * listener and stops scanning.
 */
package com.solvitix.radiolyrics.output

import android.content.Context
import android.net.Uri
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.images.WebImage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google Castへのdiscovery（対応機器の発見）＋接続＋再生制御。
 * - **発見**: `MediaRouter.Callback`で機器一覧を直接扱う。既定のメディア受信機のカテゴリで絞る。
 * - **接続**: ルートを選択→`SessionManagerListener`でセッション確立を待つ。
 * - **再生**: `load(url)`でストリームURLをCast機器に読み込ませる。音量(0..1)は`CastSession.setVolume`。
 * [onEnded]は接続中だったセッションが終わった時の通知。`CastContext`が無い端末では
 * `available=false`で全操作が空振りになる。
 */
class CastController(ctx: Context, private val onEnded: () -> Unit) {

    /** `routes`要素。id=ルートid（`connect`に渡す）。 */
    data class Route(val id: String, val name: String, val description: String)

    /**
     * Any exception from getSharedInstance leaves this null, which makes available false and turns
     * every Cast operation below into a no-op.
     */
    private val castContext: CastContext? = try {
        CastContext.getSharedInstance(ctx.applicationContext)
    } catch (t: Throwable) {
        null   // Cast非対応端末
    }

    val available: Boolean get() = castContext != null

    private val router = MediaRouter.getInstance(ctx.applicationContext)
    /**
     * Only routes advertising the default media receiver's control category pass refresh and reach
     * the discovery callback.
     */
    private val selector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
        .build()
    /**
     * Guards against registering the router callback twice; startDiscovery sets it and
     * stopDiscovery clears it.
     */
    private var discovering = false

    private val _routes = MutableStateFlow<List<Route>>(emptyList())
    val routes: StateFlow<List<Route>> = _routes.asStateFlow()

    /** 接続済み機器名。nullは非接続。 */
    private val _connected = MutableStateFlow<String?>(null)
    val connected: StateFlow<String?> = _connected.asStateFlow()

    /**
     * Set by connect and consumed once by onReady; cleared on start failure and by disconnect so a
     * stale callback never runs for a later session.
     */
    private var pending: ((CastSession) -> Unit)? = null   // セッション確立待ちの遅延コールバック

    private val routerCallback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = refresh()
    }

    private fun refresh() {
        // Excludes the default route and disabled routes; distinctBy keeps the first entry per id,
        // so a route listed twice appears once.
        _routes.value = router.routes
            .filter { !it.isDefault && it.isEnabled && it.matchesSelector(selector) }
            .map { Route(it.id, it.name, it.description ?: "") }
            .distinctBy { it.id }
    }

    // ---- セッションのライフサイクル ----
    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = onReady(session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = onReady(session)
        override fun onSessionStarting(session: CastSession) = Unit
        // Drops the pending callback so a later, unrelated session does not invoke it.
        override fun onSessionStartFailed(session: CastSession, error: Int) { pending = null; onGone() }
        override fun onSessionEnded(session: CastSession, error: Int) = onGone()
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = onGone()
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
        override fun onSessionEnding(session: CastSession) = Unit
    }

    private fun onReady(session: CastSession) {
        val name = session.castDevice?.friendlyName ?: "Cast機器"
        _connected.value = name
        pending?.invoke(session)
        pending = null
    }

    private fun onGone() {
        // Example: if connected holds a device name when the session ends, onEnded runs once; a
        // second end or a failure while already null does nothing.
        val was = _connected.value != null
        _connected.value = null
        if (was) onEnded()   // 接続中だった場合のみ通知
    }

    init {
        // The listener is registered first, then the current-session check picks up a session
        // already live before this object existed, without running pending.
        castContext?.sessionManager?.addSessionManagerListener(sessionListener, CastSession::class.java)
        // 生成時点で既にセッションが生きていれば拾う
        castContext?.sessionManager?.currentCastSession?.let {
            if (it.isConnected) _connected.value = it.castDevice?.friendlyName ?: "Cast機器"
        }
    }

    // ---- 操作 ----
    fun startDiscovery() {
        if (!available || discovering) return
        discovering = true
        // Requests active scanning and discovery; route events arrive only while discovering is
        // true.
        router.addCallback(
            selector,
            routerCallback,
            MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
        )
        // Publishes routes the router already knows immediately, rather than waiting for the first
        // callback.
        refresh()
    }

    fun stopDiscovery() {
        if (!discovering) return
        discovering = false
        router.removeCallback(routerCallback)
    }

    /**
     * 指定ルートへ接続（既に同機器に接続済みなら[onConnected]を即時呼ぶ）。それ以外は
     * セッション確立時に`onConnected`が呼ばれる。
     */
    fun connect(routeId: String, onConnected: (CastSession) -> Unit) {
        val cur = castContext?.sessionManager?.currentCastSession
        // An unknown id returns silently and onConnected is never called.
        val route = router.routes.firstOrNull { it.id == routeId } ?: return
        // Counts as already connected only when the current session is connected and this route is
        // the selected one.
        if (cur != null && cur.isConnected && route.isSelected) {
            onConnected(cur)   // 既に同じ機器
            return
        }
        pending = onConnected
        // onConnected later arrives through onReady, from onSessionStarted or onSessionResumed.
        router.selectRoute(route)   // Castルートを選択 → セッションがstart|resumeで確立
    }

    /** 現在のセッションへストリームURLを読み込み、自動再生する。 */
    fun load(url: String, title: String, subtitle: String, mime: String, imageUrl: String?) {
        // Without a current session nothing is loaded, so connect must have completed first.
        val session = castContext?.sessionManager?.currentCastSession ?: return
        val meta = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
            putString(MediaMetadata.KEY_TITLE, title)
            putString(MediaMetadata.KEY_ARTIST, subtitle)
            // An image is attached only for non-blank URLs starting with "http", which also admits
            // "https".
            if (!imageUrl.isNullOrBlank() && imageUrl.startsWith("http")) {
                addImage(WebImage(Uri.parse(imageUrl)))
            }
        }
        val info = MediaInfo.Builder(url)
            .setStreamType(MediaInfo.STREAM_TYPE_LIVE)   // 連続ストリーム扱い
            .setContentType(mime)
            .setMetadata(meta)
            .build()
        // If the session has no remote media client, the load is skipped silently.
        session.remoteMediaClient?.load(
            MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build()
        )
    }

    fun stopPlayback() {
        castContext?.sessionManager?.currentCastSession?.remoteMediaClient?.stop()
    }

    /** 0..1のリニア。範囲外は丸める。 */
    fun setVolume(v: Double) {
        // Example: 1.4 becomes 1.0 and -0.2 becomes 0.0; any exception from the call is swallowed.
        try { castContext?.sessionManager?.currentCastSession?.setVolume(v.coerceIn(0.0, 1.0)) } catch (_: Throwable) { }
    }

    /**
     * Null when Cast is unavailable, no session is current, or reading the volume throws.
     */
    fun volume(): Double? = try {
        castContext?.sessionManager?.currentCastSession?.volume
    } catch (_: Throwable) { null }

    /** セッション終了してデフォルトルート（端末内スピーカー）へ戻す。 */
    fun disconnect() {
        pending = null
        // Passing true also stops casting on the receiver; the resulting onSessionEnded clears
        // connected through onGone.
        castContext?.sessionManager?.endCurrentSession(true)
        // Reselects the default route so the router no longer points at the Cast device.
        router.selectRoute(router.defaultRoute)
    }

    /**
     * Stops discovery and unregisters the session listener, but leaves any active session running.
     */
    fun release() {
        stopDiscovery()
        castContext?.sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java)
    }
}
