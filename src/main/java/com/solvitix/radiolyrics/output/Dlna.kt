/*
 * Finds UPnP media renderers on the local network and controls them. discover sends one SSDP
 * M-SEARCH, collects LOCATION headers for about three seconds, then fetches each device
 * description over HTTP and turns it into a Device through parseDescription. play, stop and the
 * volume calls post SOAP envelopes to the control URLs held in that Device. All XML work is done
 * with regexes: blocks finds element bodies under any namespace prefix, tag takes the first body
 * and unescapes it, and esc escapes outgoing text.
 */
package com.solvitix.radiolyrics.output

import android.content.Context
import android.net.wifi.WifiManager
import com.solvitix.radiolyrics.data.Http
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * DLNA/UPnPのメディアレンダラー（Wi-Fiスピーカー）。
 * - **発見**: SSDPのM-SEARCHに答えた機器のLOCATIONから機器記述を読む。
 * - **操作**: AVTransport（SetAVTransportURI / Play / Stop）とRenderingControl（音量）をSOAPで呼ぶ。
 * 失敗（SOAP fault・HTTPエラー）は読めるメッセージ付きの`IOException`。
 */
object Dlna {

    /** id=UDN。制御URLは機器記述のURLBase（無ければLOCATION）で解決済み。 */
    data class Device(
        val id: String,
        val name: String,
        val model: String,
        val avTransportUrl: String,
        val renderingControlUrl: String,
    )

    /** SSDPの宛先。`radiolyrics.stub`の指定時はそのホストの1900番へ送る。 */
    const val SSDP_ADDR = "239.255.255.250"
    /**
     * Used both as the datagram's destination port and in the HOST header.
     */
    const val SSDP_PORT = 1900
    /**
     * Service type URNs go into the SOAPACTION header and the action element's namespace.
     */
    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val RC = "urn:schemas-upnp-org:service:RenderingControl:1"

    suspend fun discover(ctx: Context): List<Device> = withContext(Dispatchers.IO) {
        // The safe cast lets discovery run without a WifiManager; no multicast lock is taken then.
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Not reference-counted, so the single release in finally undoes the acquire.
        val lock = wifi?.createMulticastLock("radiolyrics-dlna")?.apply { setReferenceCounted(false); acquire() }
        // Removes LOCATIONs repeated by several responses while keeping arrival order.
        val locations = LinkedHashSet<String>()
        try {
            // Only the host of the stub URI is used; the HOST header still names the multicast
            // address.
            val host = System.getProperty("radiolyrics.stub")?.let { URI(it).host } ?: SSDP_ADDR
            // MX: 2 asks devices to answer within two seconds, which the three-second window
            // covers.
            val msg = "M-SEARCH * HTTP/1.1\r\nHOST: $SSDP_ADDR:$SSDP_PORT\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
            DatagramSocket().use { sock ->
                val out = msg.toByteArray()
                sock.send(DatagramPacket(out, out.size, InetAddress.getByName(host), SSDP_PORT))
                // 約3秒のあいだ届いた応答をすべて集める
                val end = System.currentTimeMillis() + 3000
                val buf = ByteArray(2048)
                while (true) {
                    // The timeout is recomputed each pass so that all receives together end near
                    // the deadline: with 1200 ms left, receive waits at most 1200 ms. The check
                    // before it matters, because a soTimeout of 0 would wait forever.
                    val left = end - System.currentTimeMillis()
                    if (left <= 0) break
                    sock.soTimeout = left.toInt()
                    val p = DatagramPacket(buf, buf.size)
                    // A timeout means no more replies before the deadline, so collection ends.
                    try { sock.receive(p) } catch (_: SocketTimeoutException) { break }
                    // Only p.length bytes are read, because the shared buffer may still hold bytes
                    // from a longer earlier packet.
                    ssdpLocation(String(p.data, 0, p.length))?.let { locations += it }
                }
            }
        } finally {
            lock?.release()
        }
        // 記述を読めない機器は一覧に載せない
        locations.mapNotNull { loc -> runCatching { parseDescription(Http.getString(loc), loc) }.getOrNull() }
            .distinctBy { it.id }
    }

    /** SSDP応答のLOCATION（ヘッダ名は大小文字を区別しない）。応答でなければnull。 */
    internal fun ssdpLocation(resp: String): String? {
        // Splitting on both CRLF and LF accepts either line ending.
        val lines = resp.split("\r\n", "\n")
        // Only replies with an HTTP status line count; an SSDP NOTIFY announcement starts with
        // NOTIFY and gives null.
        if (!lines.first().startsWith("HTTP/", ignoreCase = true)) return null
        return lines.firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.ifEmpty { null }
    }

    /** 機器記述XML → Device。AVTransportの無い機器はnull。 */
    internal fun parseDescription(xml: String, location: String): Device? {
        val base = URL(tag(xml, "URLBase")?.ifBlank { null } ?: location)
        // Matches ":service:TYPE:", so any version of the service is accepted.
        fun control(type: String) = blocks(xml, "service")
            .firstOrNull { tag(it, "serviceType")?.contains(":service:$type:") == true }
            ?.let { tag(it, "controlURL") }?.let { URL(base, it).toString() }
        // A device without AVTransport yields null and is left out of discover's list.
        val avt = control("AVTransport") ?: return null
        // Falling back to the location still gives distinctBy a key.
        return Device(
            id = tag(xml, "UDN") ?: location,
            name = tag(xml, "friendlyName") ?: "DLNA機器",
            model = tag(xml, "modelName") ?: "",
            avTransportUrl = avt,
            renderingControlUrl = control("RenderingControl") ?: "",
        )
    }

    /** 局のURLを流す（SetAVTransportURI → Play）。 */
    suspend fun play(dev: Device, url: String, name: String, mime: String) {
        // The values inside are escaped here, and the whole DIDL is escaped again at the call
        // below, because it travels as text in CurrentURIMetaData.
        val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${esc(name)}</dc:title>" +
            "<upnp:class>object.item.audioItem.audioBroadcast</upnp:class>" +
            "<res protocolInfo=\"http-get:*:${esc(mime)}:*\">${esc(url)}</res></item></DIDL-Lite>"
        // soap throws on failure, so Play is sent only after the URI has been accepted.
        soap(dev.avTransportUrl, AVT, "SetAVTransportURI",
            "<InstanceID>0</InstanceID><CurrentURI>${esc(url)}</CurrentURI><CurrentURIMetaData>${esc(didl)}</CurrentURIMetaData>")
        soap(dev.avTransportUrl, AVT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>")
    }

    suspend fun stop(dev: Device) {
        soap(dev.avTransportUrl, AVT, "Stop", "<InstanceID>0</InstanceID>")
    }

    /** 0..100。取れなければnull（スライダーを出さない）。 */
    suspend fun getVolume(dev: Device): Int? = runCatching {
        // A device without RenderingControl has an empty URL, so the request fails and runCatching
        // returns null.
        tag(soap(dev.renderingControlUrl, RC, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>"),
            "CurrentVolume")?.toIntOrNull()
    }.getOrNull()

    suspend fun setVolume(dev: Device, v: Int) {
        // v is sent as given, with no clamping to 0..100, and errors propagate to the caller.
        soap(dev.renderingControlUrl, RC, "SetVolume",
            "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>$v</DesiredVolume>")
    }

    /** SOAPの1アクション。応答本文を返す。faultやHTTPエラーはIOException。 */
    private suspend fun soap(url: String, service: String, action: String, args: String): String =
        withContext(Dispatchers.IO) {
            val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
                "<u:$action xmlns:u=\"$service\">$args</u:$action></s:Body></s:Envelope>"
            // The SOAPACTION value is the quoted "service#action", e.g. the AVT URN followed by
            // #Play.
            val req = Request.Builder().url(url)
                .header("SOAPACTION", "\"$service#$action\"")
                .post(body.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
                .build()
            // use closes the response after the body has been read.
            Http.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // A Fault element counts as failure even when the HTTP status is a success.
                if (!resp.isSuccessful || blocks(text, "Fault").isNotEmpty()) throw IOException(faultMessage(resp.code, text))
                text
            }
        }

    /** UPnPのerrorCode/errorDescriptionがあればそれを、無ければHTTPコードを示す。 */
    internal fun faultMessage(code: Int, body: String): String {
        // A body with errorCode 701 and errorDescription "X" gives "X（701）"; a body without
        // errorCode gives "HTTP 500" for a 500.
        val err = tag(body, "errorCode") ?: return "HTTP $code"
        return "${tag(body, "errorDescription") ?: "UPnPエラー"}（$err）"
    }

    /** 名前空間の接頭辞を問わず、最初の要素の中身（実体参照は戻す）。 */
    private fun tag(xml: String, name: String): String? = blocks(xml, name).firstOrNull()?.trim()?.let(::unesc)

    /**
     * The optional prefix matches names such as s:Fault or u:Fault, and attributes are allowed.
     * The lazy body stops at the first closing tag of that name.
     */
    private fun blocks(xml: String, name: String): List<String> =
        Regex("<(?:[\\w.-]+:)?$name(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?$name>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).map { it.groupValues[1] }.toList()

    /**
     * & is replaced first so the entities made by later replacements are not escaped again.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun unesc(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&")
}
