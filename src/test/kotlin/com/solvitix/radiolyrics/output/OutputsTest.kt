/*
 * Tests the playback output choices wired through MainViewModel. Local audio devices come from
 * Robolectric's AudioManager shadow and are passed on to ExoPlayer's audio renderer. DLNA hand-off
 * runs against the local test server's /dlna endpoints. Further tests cover the output sheet when
 * Cast is unavailable and the parsers for SSDP replies, device descriptions and UPnP faults. Each
 * test that needs a view model gets it through vm, which starts the server, binds PlaybackService
 * and waits for the media controller. end then clears the store and destroys the service.
 */
package com.solvitix.radiolyrics.output

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioDeviceInfo.*
import android.media.AudioManager
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvitix.radiolyrics.Stubs
import com.solvitix.radiolyrics.bindPlaybackService
import com.solvitix.radiolyrics.data.Station
import com.solvitix.radiolyrics.output.LocalOutputs.Kind.*
import com.solvitix.radiolyrics.player.PlaybackService
import com.solvitix.radiolyrics.ui.MainViewModel
import com.solvitix.radiolyrics.ui.OutputSheet
import com.solvitix.radiolyrics.ui.OutputTarget
import com.solvitix.radiolyrics.ui.outputLabel
import com.solvitix.radiolyrics.waitUntil
import java.io.IOException
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField

@RunWith(AndroidJUnit4::class)
class OutputsTest {
    /**
     * createComposeRule hosts its own activity, so setContent can show OutputSheet or a label
     * without MainActivity.
     */
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    /**
     * Stays null in tests that never call vm, hence the safe call in end.
     */
    private var sc: ServiceController<PlaybackService>? = null
    private val am get() = shadowOf(app.getSystemService(AudioManager::class.java))

    /**
     * The controller connects asynchronously, so the view model is returned only once the
     * controller is set.
     */
    private fun vm(): MainViewModel {
        Stubs.start(); sc = bindPlaybackService(app)
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]
            .also { waitUntil { it.controller != null } }
    }

    @After fun end() { store.clear(); sc?.destroy() }

    /**
     * The builder sets only the type, so the id and name are written by reflection into the
     * device's port fields.
     */
    private fun dev(type: Int, id: Int, name: String) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        val port = getField<Any>(it, "mPort"); setField(getField(port, "mHandle"), "mId", id); setField(port, "mName", name)
    }

    private fun state(d: Dlna.Device) = JSONObject(URL(d.avTransportUrl.substringBefore("/dlna/") + "/dlna/state").readText())

    @Test fun localOutputs() {
        // These devices are set before the view model exists. HDMI is left out of the list because
        // kindOf maps it to null, so only Phone is listed until Buds is added.
        am.setOutputDevices(listOf(dev(TYPE_BUILTIN_SPEAKER, 1, "Phone"), dev(TYPE_HDMI, 9, "TV")))
        val vm = vm()
        am.addOutputDevice(dev(TYPE_BLUETOOTH_A2DP, 7, "Buds"), true)
        waitUntil { vm.localOutputs.devices.value.size == 2 }
        assertEquals(listOf(LocalOutputs.Device(1, "Phone", PHONE), LocalOutputs.Device(7, "Buds", BLUETOOTH)), vm.localOutputs.devices.value)
        // Reaches the service's single session player and its single audio renderer, whose sink
        // holds the preferred device.
        val p = sc!!.get().sessions.single().player as ExoPlayer
        val r = (0 until p.rendererCount).map(p::getRenderer).filterIsInstance<MediaCodecAudioRenderer>().single()
        // Returns the id of the audio sink's preferred device, or null when none is set.
        fun pref() = getField<Any?>(getField(r, "audioSink"), "preferredDevice")?.let { getField<AudioDeviceInfo>(it, "audioDeviceInfo").id }
        // Selecting id 7 must reach ExoPlayer as its preferred output, and selecting null clears
        // it again.
        vm.selectLocal(7)
        waitUntil { pref() == 7 }
        assertEquals(7, vm.preferredLocal.value)
        vm.selectLocal(null)
        waitUntil { pref() == null }
    }

    @Test fun dlna() {
        val vm = vm()
        val st = Station("u1", "Jazz Sakura FM", "${Stubs.url}/stream/jazz-sakura")
        // A station is already playing before the hand-off, so the renderer has a URI to take
        // over.
        vm.play(st)
        vm.searchDlna()
        // Discovery finds the server's device over SSDP.
        waitUntil { vm.dlnaDevices.value.isNotEmpty() }
        val d = vm.dlnaDevices.value.single()
        vm.selectDlna(d)
        // The hand-off is complete once local playback is muted and the remote volume has been
        // read.
        waitUntil { vm.controller!!.volume == 0f && vm.remoteVolume.value != null }
        assertEquals("PLAYING" to st.url, state(d).run { getString("state") to getString("uri") })
        assertEquals(OutputTarget.Dlna(d), vm.outputTarget.value)
        vm.setRemoteVolume(55)
        waitUntil { state(d).getInt("volume") == 55 }
        // Disconnecting stops the renderer and restores local playback at full volume.
        vm.disconnectRemote()
        waitUntil { state(d).getString("state") == "STOPPED" }
        assertEquals(OutputTarget.Local to 1f, vm.outputTarget.value to vm.controller!!.volume)
        // A second server on a free port refuses the hand-off. Its device is built by hand because
        // discovery does not reach it.
        val b = Stubs.start(ServerSocket(0).use { it.localPort }, "--dlna-refuse")
        vm.selectDlna(Dlna.Device("r", "Refuser", "", "$b/dlna/AVTransport/control", "$b/dlna/RenderingControl/control"))
        // The UPnP error text reaches ui.message, and output stays local at full volume.
        waitUntil { vm.ui.value.message?.contains("Illegal MIME-type（714）") == true }
        assertEquals(OutputTarget.Local to 1f, vm.outputTarget.value to vm.controller!!.volume)
    }

    @Test fun castUnavailableAndSheetClose() {
        val vm = vm()
        var show by mutableStateOf(true)
        rule.setContent { if (show) OutputSheet(vm) { show = false } }
        rule.onNodeWithText("Google Cast を利用できません", substring = true).assertExists()
        assertFalse(vm.cast.available)
        // discovering is forced on through reflection; removing the sheet from composition must
        // turn it off again.
        setField(vm.cast, "discovering", true)
        show = false
        rule.waitForIdle()
        assertFalse(getField(vm.cast, "discovering"))
    }

    @Test fun kindsAndLabel() {
        // HDMI and telephony map to null, so they are not offered as outputs.
        mapOf(TYPE_BUILTIN_EARPIECE to PHONE, TYPE_WIRED_HEADPHONES to WIRED, TYPE_LINE_ANALOG to WIRED, TYPE_USB_HEADSET to USB,
            TYPE_BLUETOOTH_SCO to BLUETOOTH, TYPE_BLE_HEADSET to BLUETOOTH, TYPE_HEARING_AID to HEARING_AID, TYPE_HDMI to null,
            TYPE_TELEPHONY to null).forEach { (t, k) -> assertEquals("type $t", k, LocalOutputs.kindOf(t)) }
        val usb = dev(TYPE_USB_DEVICE, 2, "Dac")
        val bt = dev(TYPE_BLUETOOTH_A2DP, 3, "Buds")
        am.setOutputDevices(listOf(dev(TYPE_BUILTIN_SPEAKER, 1, "Phone"), usb))
        val vm = vm()
        // With the speaker and a USB device present and nothing chosen, the label shows the USB
        // device.
        rule.setContent { Text("label:" + outputLabel(vm).second) }
        rule.onNodeWithText("label:Dac").assertExists()
        am.addOutputDevice(bt, true)
        // Adding Bluetooth moves the automatic choice to Buds.
        rule.onNodeWithText("label:Buds").assertExists()
        vm.selectLocal(1)
        rule.onNodeWithText("label:Phone").assertExists()
        // An unknown id leaves the label on the automatic choice.
        vm.selectLocal(99)
        rule.onNodeWithText("label:Buds").assertExists()
        am.removeOutputDevice(bt, true); am.removeOutputDevice(usb, true)
        // With only the built-in speaker left, the label falls back to the generic text.
        rule.onNodeWithText("label:この端末").assertExists()
    }

    @Test fun ssdpDescriptionAndFaults() = runBlocking {
        // The Location header is found regardless of case and is trimmed. A request instead of a
        // response, or a reply without Location, gives null.
        assertEquals("http://h/d.xml", Dlna.ssdpLocation("HTTP/1.1 200 OK\r\nST: x\r\nlocation:  http://h/d.xml \r\n\r\n"))
        assertNull(Dlna.ssdpLocation("M-SEARCH * HTTP/1.1\r\nLOCATION: http://h/d.xml\r\n"))
        assertNull(Dlna.ssdpLocation("HTTP/1.1 200 OK\r\nST: x\r\n"))
        fun svc(t: String, u: String) = "<service><serviceType>urn:schemas-upnp-org:service:$t:1</serviceType><controlURL>$u</controlURL></service>"
        val xml = "<device><friendlyName>A &amp; B</friendlyName><modelName>M</modelName><UDN>uuid:1</UDN>" +
            svc("RenderingControl", "rc") + svc("AVTransport", "/avt") + "</device>"
        // Control URLs resolve against the description URL: /avt replaces the whole path, while rc
        // is relative to /x/. Entities in the name are decoded.
        assertEquals(Dlna.Device("uuid:1", "A & B", "M", "http://h:1/avt", "http://h:1/x/rc"), Dlna.parseDescription(xml, "http://h:1/x/d.xml"))
        // When URLBase is present, it takes the place of the description URL as the base.
        assertEquals("http://b:2/r/rc", Dlna.parseDescription("<URLBase>http://b:2/r/</URLBase>$xml", "http://h:1/d.xml")?.renderingControlUrl)
        // Without an AVTransport service, parsing gives null.
        assertNull(Dlna.parseDescription("<device>${svc("RenderingControl", "rc")}</device>", "http://h/d.xml"))
        // A UPnP errorCode in the body wins over the HTTP status; without one, the status is used.
        assertEquals("UPnPエラー（501）", Dlna.faultMessage(500, "<errorCode>501</errorCode>"))
        assertEquals("HTTP 404", Dlna.faultMessage(404, "<html/>"))
        val u = "${Stubs.start()}/dlna"
        val ok = Dlna.Device("d", "d", "", "$u/AVTransport/control", "$u/RenderingControl/control")
        val bad = Dlna.Device("b", "b", "", "$u/Nope/control", "$u/Nope/control")
        // The server rejects volume 101 with UPnP error 402, which surfaces as the IOException's
        // message.
        assertEquals("Invalid Args（402）", assertThrows(IOException::class.java) { runBlocking { Dlna.setVolume(ok, 101) } }.message)
        assertEquals("HTTP 404", assertThrows(IOException::class.java) { runBlocking { Dlna.stop(bad) } }.message)
        // Unlike stop, getVolume reports a failed call as null rather than throwing.
        assertNull(Dlna.getVolume(bad))
    }
}
