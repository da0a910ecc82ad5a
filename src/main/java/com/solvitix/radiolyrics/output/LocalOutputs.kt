/*
 * Keeps a live list of this device's audio outputs. Construction reads the current outputs and
 * registers a device callback on the main looper. Each add or remove event rebuilds the whole list
 * through refresh and publishes it in the devices StateFlow. kindOf decides which outputs appear,
 * and release must be called to stop the callback.
 */
package com.solvitix.radiolyrics.output

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * この端末の音声出力（内蔵スピーカー・有線・USB・Bluetooth・補聴器）。
 * `AudioManager`の機器コールバックで、[release]まで一覧を最新に保つ。
 */
class LocalOutputs(ctx: Context) {

    /** id=`AudioDeviceInfo.id`（PlaybackServiceのSET_AUDIO_DEVICEへ渡す）。 */
    data class Device(val id: Int, val name: String, val kind: Kind)

    /**
     * label is shown when an output has no usable productName.
     */
    enum class Kind(val label: String) {
        PHONE("この端末"), WIRED("有線"), USB("USB"), BLUETOOTH("Bluetooth"), HEARING_AID("補聴器")
    }

    /**
     * Taken from the application context, whatever context is passed in.
     */
    private val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices.asStateFlow()

    /**
     * Both events ignore the arrays they receive and rebuild the list from getDevices.
     */
    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) = refresh()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) = refresh()
    }

    /**
     * refresh runs before registering, so devices holds the current outputs at once; later
     * refreshes run on the main looper.
     */
    init {
        refresh()
        am.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
    }

    /** 一覧に載せない種類（HDMI・テレフォニー等）は除く。1出力につき1件。 */
    private fun refresh() {
        // distinctBy keeps the first device for each id.
        _devices.value = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .mapNotNull { d ->
                kindOf(d.type)?.let { k -> Device(d.id, d.productName?.toString()?.ifBlank { null } ?: k.label, k) }
            }
            .distinctBy { it.id }
    }

    /**
     * After this the list stops updating but keeps its last value.
     */
    fun release() = am.unregisterAudioDeviceCallback(callback)

    companion object {
        /** AudioDeviceInfo.TYPE_* → Kind。一覧に載せない種類はnull。 */
        fun kindOf(type: Int): Kind? = when (type) {
            // Outputs are grouped by connection: TYPE_BLE_SPEAKER gives BLUETOOTH, while a type
            // such as HDMI gives null and is dropped.
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> Kind.PHONE
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL -> Kind.WIRED
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> Kind.USB
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST -> Kind.BLUETOOTH
            AudioDeviceInfo.TYPE_HEARING_AID -> Kind.HEARING_AID
            else -> null
        }
    }
}
