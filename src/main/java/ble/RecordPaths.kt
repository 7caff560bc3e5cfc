/*
 * Builds file paths under a records folder and turns a recording's decoded PCM into an MP3. The
 * session is one field: updateSession with start true opens a fresh PCM file, writePcm appends to
 * it, and buildOutputPaths ends the session and encodes the MP3 beside it, so calls must come in
 * that order. PCM written outside a session is dropped. The encoder is jump3r's core, wired by
 * hand in encodeMp3 and run once over the whole file.
 */
package ble

import android.content.Context
import android.util.Log
import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.GetAudio
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.MPEGMode
import de.sciss.jump3r.mp3.Parse
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.VbrMode
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Where the recorder's files live: records/<device>/ under the app's external files folder (its
 * internal one when there is none), app-wide files in records/. It also holds the conversion
 * session: the PCM of the recording being converted, and the PCM and MP3 files built from it.
 */
class RecordPaths(context: Context) {
    /**
     * getExternalFilesDir returns null when external storage is unavailable, and the internal
     * folder is used then.
     */
    private val baseDir = File(context.getExternalFilesDir(null) ?: context.filesDir, "records")
    private var pcmFile: File? = null

    /** Set while downloads are turned into PCM and MP3. */
    @Volatile
    var converting = false

    fun createFilePath(name: String, deviceId: String): String {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so AA:BB:CC gives the folder AA_BB_CC; an empty id gives the folder device.
        val dir = File(baseDir, deviceId.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "device" })
        dir.mkdirs()
        return File(dir, name).absolutePath
    }

    /** The path of an app-wide file, or of a device's file when deviceId is given. */
    @JvmOverloads
    fun resolvePath(name: String, deviceId: String? = null): String {
        if (deviceId != null) {
            return createFilePath(name, deviceId)
        }
        baseDir.mkdirs()
        return File(baseDir, name).absolutePath
    }

    /** The path below the records folder, as Flutter stores it; other paths stay as they are. */
    fun toRelativePath(path: String): String {
        val file = File(path)
        // startsWith compares whole path segments, so records2/a is not inside records, while
        // records/AA_BB/a.mp3 becomes AA_BB/a.mp3.
        return if (file.startsWith(baseDir)) file.relativeTo(baseDir).path else path
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
     * phone's locale and time zone apply.
     */
    fun formatTime(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))

    /**
     * Starts the session of a recording that began at recordStartTime (its PCM file is emptied),
     * or, with start false, ends the current one.
     */
    fun updateSession(recordStartTime: String, start: Boolean, deviceId: String) {
        pcmFile = if (start) {
            // Only the digits of the start time stay in the name, so 12:34:56 gives
            // record_123456.pcm. Deleting an earlier file of that name lets the appends start from
            // an empty file.
            File(createFilePath("record_" + recordStartTime.replace(Regex("[^0-9]"), "") + ".pcm", deviceId)).also { it.delete() }
        } else {
            // Ending the session drops only the reference; the file stays on disk.
            null
        }
    }

    /** 40-byte Opus frames instead of the 80-byte ones the recorders store. */
    fun isWideband(): Boolean = false

    fun getSampleRate(): Int = SAMPLE_RATE

    fun writePcm(pcm: ByteArray) {
        // Does nothing outside a session; each call opens and closes the file.
        pcmFile?.appendBytes(pcm)
    }

    /**
     * Ends the session and returns its "pcmPath" and the "mp3Path" encoded from it, or null when
     * no PCM was written. The noise cancellation, when denoise is set, already ran in the SDK
     * while the PCM was decoded.
     */
    fun buildOutputPaths(denoise: Boolean, wideband: Boolean): Map<String, String>? {
        val pcm = pcmFile ?: return null
        // The session ends before the checks, so a missing or empty file also ends it.
        pcmFile = null
        if (!pcm.isFile || pcm.length() == 0L) {
            return null
        }
        // The MP3 sits next to the PCM, with the same base name.
        val mp3 = File(pcm.path.removeSuffix(".pcm") + ".mp3")
        encodeMp3(pcm, mp3)
        Log.d(TAG, "outputs of $pcm, denoise=$denoise wideband=$wideband: $mp3")
        return mapOf("pcmPath" to pcm.absolutePath, "mp3Path" to mp3.absolutePath)
    }

    /** Mono 16-bit PCM to a 32 kbit/s MP3, through jump3r's encoder core (no javax.sound on Android). */
    private fun encodeMp3(pcm: File, mp3: File) {
        val lame = Lame()
        val gainAnalysis = GainAnalysis()
        val bitStream = BitStream()
        val presets = Presets()
        val quantizePvt = QuantizePVT()
        val quantize = Quantize()
        val vbrTag = VBRTag()
        val version = Version()
        val id3 = ID3Tag()
        val reservoir = Reservoir()
        val takehiro = Takehiro()
        val parse = Parse()
        val mpgLib = MPGLib()
        val mpgInterface = Interface()
        val common = Common()
        // Each jump3r module is given the modules it calls before any encoding starts.
        lame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3, mpgLib)
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag)
        id3.setModules(bitStream, version)
        presets.setModules(lame)
        quantize.setModules(bitStream, reservoir, quantizePvt, takehiro)
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy)
        reservoir.setModules(bitStream)
        takehiro.setModules(quantizePvt)
        vbrTag.setModules(lame, bitStream, version)
        GetAudio().setModules(parse, mpgLib)
        parse.setModules(version, id3, presets)
        mpgLib.setModules(mpgInterface, common)
        mpgInterface.setModules(vbrTag, common)

        // Flags are set between lame_init and lame_init_params, which fixes them for the encode:
        // mono, 16 kHz in and out, a constant 32 kbit/s and quality 5.
        val flags = lame.lame_init()
        flags.num_channels = 1
        flags.in_samplerate = SAMPLE_RATE
        flags.out_samplerate = SAMPLE_RATE
        flags.mode = MPEGMode.MONO
        flags.VBR = VbrMode.vbr_off
        flags.brate = 32
        flags.quality = 5
        id3.id3tag_init(flags)
        // Set after id3tag_init, so no ID3 tag is written automatically.
        flags.write_id3tag_automatic = false
        lame.lame_init_params(flags)

        // The whole file is read into memory as little-endian 16-bit samples; an odd trailing byte
        // is left out.
        val shorts = ByteBuffer.wrap(pcm.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Shifting by 16 scales each sample to the full int range that lame_encode_buffer_int
        // takes: 1 becomes 65536 and -1 becomes -65536.
        val samples = IntArray(shorts.remaining()) { shorts.get(it).toInt() shl 16 }
        // Room for 1.25 bytes per sample plus 7200: one second, or 16000 samples, gives 27200
        // bytes.
        val buffer = ByteArray(samples.size * 5 / 4 + 7200)
        mp3.outputStream().use { out ->
            var written = lame.lame_encode_buffer_int(flags, samples, samples, samples.size, buffer, 0, buffer.size)
            // written is the byte count of the single encode call over the whole recording, which
            // took the same sample array as both channels.
            out.write(buffer, 0, written)
            // The flush reuses the buffer from index 0, because its earlier bytes are already
            // written out.
            written = lame.lame_encode_flush(flags, buffer, 0, buffer.size)
            out.write(buffer, 0, written)
        }
        lame.lame_close(flags)
    }

    /** Decides by device type whether a recorder's audio goes through the SDK's noise cancellation. */
    class NoiseCancelFilter(private val deviceTypes: Set<Int>) {
        /**
         * A null type is never accepted.
         */
        fun accepts(deviceType: Int?): Boolean = deviceType != null && deviceType in deviceTypes
    }

    companion object {
        private const val TAG = "RecordPaths"
        const val SAMPLE_RATE = 16000

        /** Device type 1, the recorder with a call (EDR) link, is the one with noise cancellation. */
        @JvmField
        val noiseFilter = NoiseCancelFilter(setOf(1))
    }
}
