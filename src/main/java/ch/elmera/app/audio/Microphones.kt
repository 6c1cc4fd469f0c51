package ch.elmera.app.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Live [inputs] + [resolution], from [AudioManager.getDevices] + a device callback so a
 * plugged/unplugged mic is seen quickly.
 * The listener's [chosen] mic is persisted and mapped to a device via [MicChoice].
 */
class Microphones(context: Context, scope: CoroutineScope) {

    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val prefs: SharedPreferences = context.getSharedPreferences("microphone", Context.MODE_PRIVATE)

    /**
     * Calls query(), which uses am, so it must stay declared after am.
     */
    private val _inputs = MutableStateFlow(query())
    val inputs: StateFlow<List<BuiltInMic.Device>> = _inputs

    /** The saved listener-chosen mic identity, or null (= automatic). */
    private val _chosen = MutableStateFlow(readChosen())
    val chosen: StateFlow<MicChoice.Chosen?> = _chosen

    /** What the pipeline should use, resolved from the choice against the live devices. */
    val resolution: StateFlow<MicChoice.Resolution> =
        _chosen.combine(_inputs) { c, ins -> MicChoice.resolve(c, ins) }
            .stateIn(scope, SharingStarted.Eagerly, MicChoice.resolve(_chosen.value, _inputs.value))

    fun refresh() { _inputs.value = query() }

    /** Synchronous truth for a decision made the same instant (no StateFlow emit race). */
    fun resolveNow(): MicChoice.Resolution { refresh(); return MicChoice.resolve(_chosen.value, _inputs.value) }

    /** Set the listener's mic by identity, or null for automatic. */
    fun choose(option: MicChoice.Option?) {
        // A built-in mic is never saved: choosing it clears the stored choice, the same as
        // choosing automatic.
        if (option == null || MicChoice.isBuiltIn(option.key)) {
            prefs.edit().remove(KEY).remove(LABEL).apply()
            _chosen.value = null
        } else {
            prefs.edit().putString(KEY, option.key).putString(LABEL, option.label).apply()
            _chosen.value = MicChoice.Chosen(option.key, option.label)
        }
    }

    private fun readChosen(): MicChoice.Chosen? {
        val key = prefs.getString(KEY, null) ?: return null
        // A key saved without a label uses the key as its label.
        return MicChoice.Chosen(key, prefs.getString(LABEL, null) ?: key)
    }

    /**
     * Any failure gives an empty list, so resolution sees no devices instead of throwing.
     */
    private fun query(): List<BuiltInMic.Device> = try {
        am.getDevices(AudioManager.GET_DEVICES_INPUTS).map { describe(it) }
    } catch (e: Exception) { Log.w("Microphones", "input devices unavailable: ${e.javaClass.simpleName}"); emptyList() }

    private val callback = object : AudioDeviceCallback() {
        // Both run on the main looper, so refresh writes inputs from the main thread.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }

    /**
     * Kept after the callback property because Kotlin initializes in declaration order; moved
     * above it, this would register a callback that is not yet set.
     */
    init {
        try {
            am.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            Log.w("Microphones", "device callback unavailable: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        private const val KEY = "mic_key"
        private const val LABEL = "mic_label"

        fun describe(d: AudioDeviceInfo): BuiltInMic.Device = BuiltInMic.Device(
            id = d.id,
            type = d.type,
            address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) (d.address ?: "") else "",
            productName = d.productName?.toString() ?: "",
        )
    }
}
