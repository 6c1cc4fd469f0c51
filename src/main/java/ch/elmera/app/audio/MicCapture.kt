package ch.elmera.app.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord

/**
 * Microphone capture at 48 kHz mono float on its own thread: [source] (an [AudioSourceSelector]
 * name), the preferred input [deviceId] when given, each block to [onBlock]. [onEnd] runs when
 * the recording ends by itself (device gone, recording taken away).
 */
class MicCapture(
    private val context: Context,
    private val source: String,
    private val deviceId: Int?,
    private val onBlock: (FloatArray, Int) -> Unit,
    private val onEnd: () -> Unit = {},
) {
    @Volatile
    private var running = false
    private var record: AudioRecord? = null
    private var thread: Thread? = null

    /** The input Android actually routed to, once known. */
    val routed: BuiltInMic.Device? get() = record?.routedDevice?.let(Microphones::describe)

    @SuppressLint("MissingPermission")
    fun start() {
        val format = AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build()
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val rec = AudioRecord.Builder().setAudioSource(AudioSourceSelector.id(source)).setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(min, BLOCK * 4 * 4)).build()
        deviceId?.let { id ->
            context.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_INPUTS)
                .firstOrNull { it.id == id }?.let(rec::setPreferredDevice)
        }
        rec.startRecording()
        record = rec
        running = true
        thread = Thread({ read(rec) }, "elmera-capture").apply { start() }
    }

    private fun read(rec: AudioRecord) {
        val block = FloatArray(BLOCK)
        while (running) {
            val n = rec.read(block, 0, block.size, AudioRecord.READ_BLOCKING)
            if (!running) break
            if (n <= 0) {
                if (n < 0) onEnd()
                break
            }
            onBlock(block, n)
        }
    }

    /** Stops and waits for the last block to be handed on. */
    fun stop() {
        running = false
        record?.let { runCatching { it.stop() }; it.release() }
        record = null
        thread?.takeIf { it != Thread.currentThread() }?.join(1_000)
        thread = null
    }

    companion object {
        const val SAMPLE_RATE = 48_000
        const val BLOCK = 4_800
    }
}
