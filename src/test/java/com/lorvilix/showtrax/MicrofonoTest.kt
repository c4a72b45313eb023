/*
 * Runs Microfono against Robolectric's AudioRecord, fed by a source each test writes, with
 * SalidaDePrueba standing in for the AudioTrack output. One test checks that voice above the
 * threshold lowers a looping track played by Motor, and that the music comes back once the
 * speaking stops. Another checks the output level, the measured delay and the shutdown when the
 * input dies, and the last checks the permission request and that settings are restored by
 * arrancar.
 */
package com.lorvilix.showtrax

import android.Manifest
import android.media.AudioRecord
import android.media.AudioTrack
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File

/** The output's far end: keeps the last chunk written and plays each frame 480 frames (10 ms) after it came in. */
@Implements(AudioTrack::class)
class SalidaDePrueba : ShadowAudioTrack() {
    /**
     * Volatile because the audio thread writes it while the test reads it.
     */
    companion object { @Volatile var ultimo = ShortArray(0) }
    private var escritos = 0L
    @Implementation
    protected fun native_write_short(a: ShortArray, desde: Int, n: Int, formato: Int, bloquea: Boolean): Int {
        // Counts every frame written, so native_get_timestamp can report that count minus 480 as
        // the frame now playing, never below 0.
        ultimo = a.copyOfRange(desde, desde + n); escritos += n; return n
    }
    @Implementation
    protected fun native_get_timestamp(t: LongArray): Int { t[0] = maxOf(0L, escritos - 480); t[1] = System.nanoTime(); return 0 }
}

/** The live microphone: Robolectric's AudioRecord and AudioTrack stand for the device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SalidaDePrueba::class])
class MicrofonoTest {
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * Read by the source callback on the recording thread; the test changes it to set the voice
     * amplitude.
     */
    @Volatile private var voz = 0
    @Volatile private var muerta = false

    @After fun fin() { Microfono.apagar(); Motor.pararTodo(0.0); Servidor.cerrar() }

    @Test fun laVozSaleYBajaLaMusicaMientrasSeHabla() {
        val act = ui.centro()
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, desde: Int, n: Int, esperar: Boolean): Int {
                // Alternating +voz and -voz makes a square wave of amplitude voz with a mean of
                // zero.
                for (i in desde until desde + n) a[i] = (if (i % 2 == 0) voz else -voz).toShort()
                Thread.sleep(1); return n
            }
        })
        wav(File(Almacen.carpeta, "tema.wav"), 800)
        ui.pagina("audio", """{"op":"tocar","inst":"m","id":"tema","loop":true}""")
        // Motor's private instance map is read by reflection to reach the player of inst "m" and
        // check its volume.
        val musica = Motor::class.java.getDeclaredField("instancias").apply { isAccessible = true }
            .get(Motor).let { (it as Map<*, *>)["m"] as Motor.Instancia }.p
        // micDuck flips the setting, so it is sent only when ducking is off.
        if (!Microfono.duckPorVoz) ui.pagina("app", """{"op":"mic","que":"micDuck"}""")
        ui.pagina("app", """{"op":"mic","que":"micOn"}""")
        assertTrue(Microfono.encendido)
        voz = 40   // a murmur: it shows on the meter, under the threshold
        ui.hasta { Microfono.nivel > 0.0 }
        assertFalse(Microfono.hablando)
        assertEquals(1f, musica.volume, 0.01f)

        voz = 12_000
        ui.hasta { Microfono.hablando && Microfono.nivel > 0.8 }
        pasar(200)
        assertEquals(Microfono.cuantoBaja.toFloat(), musica.volume, 0.01f)
        voz = 0
        ui.hasta { !Microfono.hablando }
        Thread.sleep(800); ui.hasta { true }
        pasar(700)
        assertEquals(1f, musica.volume, 0.01f)
        // micOn flips too: sent a second time, it turns the microphone off.
        ui.pagina("app", """{"op":"mic","que":"micOn"}""")
        assertFalse(Microfono.encendido)
    }

    @Test fun laSalidaRecortaSinSaltosMideSuRetrasoYSeCierraSiCaeLaEntrada() {
        lateinit var act: MainActivity
        lanzar(Papel.MONITOR).onActivity { act = it }
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, desde: Int, n: Int, esperar: Boolean): Int {
                if (muerta) return AudioRecord.ERROR_DEAD_OBJECT
                a.fill(29_819, desde, desde + n)   // 0.91 of full scale
                Thread.sleep(1); return n
            }
        })
        // Gain 0.0 and volume 1.0 are set before encender, so the output can be compared with the
        // input level.
        Microfono.ponerGanancia(0.0); Microfono.ponerVolumen(1.0)
        assertTrue(Microfono.encender())
        ui.hasta { Microfono.retrasoMs != null }
        // retrasoMs comes from the output timestamp, which SalidaDePrueba reports 480 frames
        // behind what has been written.
        assertEquals(15, Microfono.retrasoMs)
        // Just past 0.9 comes out just past 0.9.
        assertTrue(SalidaDePrueba.ultimo.all { it > 0.9 * 32767 })
        // From here the source returns ERROR_DEAD_OBJECT; Microfono turns itself off and leaves a
        // recado.
        muerta = true
        ui.hasta { !Microfono.encendido }
        assertEquals("La entrada se cerró sola.", Microfono.recado)
    }

    @Test fun sinPermisoLoPideYLosAjustesQuedanGuardados() {
        lateinit var act: MainActivity
        lanzar(Papel.MONITOR).onActivity { act = it }
        // RECORD_AUDIO is not granted in this test, so encender fails, sets a recado and has the
        // activity ask for the permission.
        assertFalse(Microfono.encender())
        assertEquals("Falta el permiso del micrófono.", Microfono.recado)
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(act).lastRequestedPermission.requestedPermissions)

        // micGan 30 comes back as 24, and arrancar brings back the volume, the gain and input 9.
        Microfono.orden("micVol", 0.5); Microfono.orden("micGan", 30.0); Microfono.elegir(9)
        Microfono.arrancar(act)
        assertEquals(0.5, Microfono.volumen, 0.001)
        assertEquals(24.0, Microfono.ganancia, 0.0)
        assertEquals(9, Microfono.elegida)
    }
}
