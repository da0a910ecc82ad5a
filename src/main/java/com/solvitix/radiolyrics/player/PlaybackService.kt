/*
 * Plays station streams and .rlk recordings through one ExoPlayer exposed as a MediaSession.
 * onCreate builds the player with a data source that sends .rlk files to Rlk.MediaSource and all
 * other URIs to DefaultDataSource. It also adds a listener that copies ICY stream titles into the
 * current item's title, and builds the session with a callback that adds the SET_AUDIO_DEVICE
 * command. RlkOrDefaultDataSource tracks its own read position and remaining length for .rlk
 * files. onDestroy releases the player before the session.
 */
package com.solvitix.radiolyrics.player

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.solvitix.radiolyrics.record.Rlk
import java.io.File

/**
 * 再生サービス。放送局のストリーム(HLS含む)と録音(.rlk)を ExoPlayer で鳴らし、
 * MediaSession として MainViewModel の MediaController に公開する。
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {
    /**
     * The same action string is offered in onConnect and checked in onCustomCommand.
     */
    companion object {
        /** 出力デバイス指定。args の int "device_id"(-1＝自動) */
        const val SET_AUDIO_DEVICE = "com.solvitix.radiolyrics.SET_AUDIO_DEVICE"
    }

    /**
     * Null before onCreate and after onDestroy; onGetSession hands it out as it is.
     */
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The true argument makes ExoPlayer handle audio focus for media usage.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            .setMediaSourceFactory(DefaultMediaSourceFactory(DataSource.Factory { RlkOrDefaultDataSource(this) }))
            .build()
        player.addListener(object : Player.Listener {
            override fun onMetadata(metadata: Metadata) {
                // ExoPlayer は MediaItem のタイトル(局名)を ICY の曲名より優先するので、
                // 曲名を再生中の項目のタイトルに載せ替えて onMediaMetadataChanged に届ける
                val title = (0 until metadata.length()).firstNotNullOfOrNull { (metadata.get(it) as? IcyInfo)?.title }
                // With no current item there is no title to replace.
                val item = player.currentMediaItem ?: return
                // Skipping blank or unchanged titles avoids replacing the item on every repeated
                // metadata block.
                if (title.isNullOrBlank() || title == item.mediaMetadata.title) return
                // URI が同じなので再生は止まらず、項目だけが差し替わる
                player.replaceMediaItem(
                    player.currentMediaItemIndex,
                    item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setTitle(title).build()).build(),
                )
            }
        })
        // callback is a property initialised when the service is constructed, so it is already set
        // even though it is declared further down.
        session = MediaSession.Builder(this, player).setCallback(callback).build()
    }

    private val callback = object : MediaSession.Callback {
        // Every controller is accepted with the default commands plus SET_AUDIO_DEVICE; the
        // session rejects a custom command missing from this set.
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                        .add(SessionCommand(SET_AUDIO_DEVICE, Bundle.EMPTY)).build()
                )
                .build()

        override fun onCustomCommand(
            session: MediaSession, controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand, args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Other custom actions get MediaSession's default handling.
            if (customCommand.customAction != SET_AUDIO_DEVICE) return super.onCustomCommand(session, controller, customCommand, args)
            // -1(自動)や一覧に無い id は null＝システム既定の出力
            val id = args.getInt("device_id", -1)
            // The id is looked up among the current outputs: if id 7 has been unplugged, the
            // lookup gives null and playback follows the default route.
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            (session.player as ExoPlayer).setPreferredAudioDevice(
                am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.id == id })
            // Reports success even when no device matched the id.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    // タスク削除時は MediaSessionService 既定の動作(再生中でなければ停止 → onDestroy)に任せる
    override fun onDestroy() {
        // The player is released first, while the session still refers to it.
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}

/**
 * file:// の .rlk は [Rlk.MediaSource] で復号しながら読み(平文のまま渡さない)、
 * それ以外の URI は DefaultDataSource に任せる。
 */
@OptIn(UnstableApi::class)
private class RlkOrDefaultDataSource(ctx: Context) : DataSource {
    /**
     * Created once and reused for every non-.rlk open.
     */
    private val upstream = DefaultDataSource.Factory(ctx).createDataSource()
    /**
     * Non-null means the current open is an .rlk file; read, getUri, getResponseHeaders and close
     * all branch on it.
     */
    private var rlk: Rlk.MediaSource? = null
    private var rlkUri: Uri? = null
    /**
     * pos is the offset into the decrypted audio, and left is the number of bytes still allowed
     * for this open.
     */
    private var pos = 0L
    private var left = 0L

    /**
     * Only upstream gets the listener, so .rlk reads report no transfers.
     */
    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        // Anything that is not a file URI, or a file URI that Rlk.isRlkUri does not accept, goes
        // to upstream.
        if (dataSpec.uri.scheme != "file" || !Rlk.isRlkUri(dataSpec.uri)) return upstream.open(dataSpec)
        val s = Rlk.MediaSource(File(dataSpec.uri.path!!))
        rlk = s
        rlkUri = dataSpec.uri
        // 位置は復号後の音声内のオフセット。Rlk.MediaSource がその位置の Cipher を用意する
        pos = dataSpec.position
        // An unset length reads to the end: size 10000 at position 4000 gives 6000.
        left = if (dataSpec.length == C.LENGTH_UNSET.toLong()) s.size - pos else dataSpec.length
        // The return value is the number of bytes this open will deliver.
        return left
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val s = rlk ?: return upstream.read(buffer, offset, length)
        // A zero-length request returns 0 rather than signalling end of input.
        if (length == 0) return 0
        if (left <= 0) return C.RESULT_END_OF_INPUT
        // The request is capped to left: with left 100 and length 4096, at most 100 bytes are
        // read. The Int conversion cannot overflow because the value is at most length.
        val n = s.readAt(pos, buffer, offset, minOf(length.toLong(), left).toInt())
        // A negative count from readAt is reported to ExoPlayer as end of input.
        if (n < 0) return C.RESULT_END_OF_INPUT
        pos += n
        left -= n
        return n
    }

    /**
     * For .rlk files this returns the URI given to open, since upstream was never opened.
     */
    override fun getUri(): Uri? = if (rlk != null) rlkUri else upstream.uri

    /**
     * .rlk files have no HTTP headers.
     */
    override fun getResponseHeaders(): Map<String, List<String>> =
        if (rlk != null) emptyMap() else upstream.responseHeaders

    /**
     * Closes the .rlk source when one is open; otherwise the call goes to upstream.
     */
    override fun close() {
        val s = rlk ?: return upstream.close()
        // rlk is cleared before s.close, so later calls go to upstream even if that close throws.
        rlk = null
        s.close()
    }
}
