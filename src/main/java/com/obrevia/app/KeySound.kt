/*
 * Plays a click for each kind of keystroke. Each kind is synthesized once into a static
 * AudioTrack, cached by kind and replayed on later strikes. forEditor ties the release of every
 * cached track to the editor view leaving its window.
 */
package com.obrevia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.view.View

/**
 * Las teclas en el oído: cada tipo de golpe se sintetiza una vez, se embute
 * en un AudioTrack estático y, al escribir, se repite.
 *
 * Respeta el silencio del sistema: en vibración o en silencio, la máquina no
 * habla.
 */
class KeySound(context: Context) {

    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val tracks = HashMap<Typewriter.Strike, AudioTrack>()

    fun strike(kind: Typewriter.Strike) {
        // Any ringer mode other than normal, such as silent or vibrate, skips the sound entirely.
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // If building throws, nothing is cached and the call returns quietly, so the next strike
        // of that kind tries again.
        val track = runCatching {
            tracks.getOrPut(kind) { build(kind) }
        }.getOrNull() ?: return
        runCatching {
            // Stopping a playing track and reloading its static data rewinds it, so a quick repeat
            // restarts the click from its beginning.
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) track.stop()
            track.reloadStaticData()
            track.play()
        }
    }

    private fun build(kind: Typewriter.Strike): AudioTrack {
        val pcm = Typewriter.strike(kind, 44100)
        // The buffer is pcm.size * 4 bytes because each float sample takes four bytes, which sizes
        // it to exactly one click.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(44100)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 4)
            .build()
        // The blocking write fills the static buffer before the track is returned for playing.
        track.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
        return track
    }

    fun release() {
        tracks.values.forEach { runCatching { it.release() } }
        // With the map cleared, a later strike builds fresh tracks instead of reusing released
        // ones.
        tracks.clear()
    }

    companion object {
        /**
         * Devuelve el sonido de teclas para el editor, o null si el ajuste
         * está apagado. Se libera solo cuando la vista se quita de la ventana.
         */
        fun forEditor(edit: View): KeySound? {
            if (!WritingPrefs.keySound(edit.context)) return null
            val sound = KeySound(edit.context)
            edit.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // La vida del sonido sigue a la de la vista del editor.
                override fun onViewAttachedToWindow(v: View) = Unit
                override fun onViewDetachedFromWindow(v: View) {
                    sound.release()
                }
            })
            return sound
        }
    }
}
