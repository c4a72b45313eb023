package com.lorvilix.showtrax

import android.Manifest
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
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

/** The live microphone: Robolectric's AudioRecord and AudioTrack stand for the device. */
@RunWith(RobolectricTestRunner::class)
class MicrofonoTest {
    @get:Rule val ui = createEmptyComposeRule()
    @Volatile private var voz = 0

    @After fun fin() { Microfono.apagar(); Motor.pararTodo(0.0); Servidor.cerrar() }

    @Test fun laVozSaleYBajaLaMusicaMientrasSeHabla() {
        val act = ui.centro()
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, desde: Int, n: Int, esperar: Boolean): Int {
                for (i in desde until desde + n) a[i] = (if (i % 2 == 0) voz else -voz).toShort()
                Thread.sleep(1); return n
            }
        })
        wav(File(Almacen.carpeta, "tema.wav"), 800)
        ui.pagina("audio", """{"op":"tocar","inst":"m","id":"tema","loop":true}""")
        val musica = Motor::class.java.getDeclaredField("instancias").apply { isAccessible = true }
            .get(Motor).let { (it as Map<*, *>)["m"] as Motor.Instancia }.p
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
        ui.pagina("app", """{"op":"mic","que":"micOn"}""")
        assertFalse(Microfono.encendido)
    }

    @Test fun sinPermisoLoPideYLosAjustesQuedanGuardados() {
        lateinit var act: MainActivity
        lanzar(Papel.MONITOR).onActivity { act = it }
        assertFalse(Microfono.encender())
        assertEquals("Falta el permiso del micrófono.", Microfono.recado)
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(act).lastRequestedPermission.requestedPermissions)

        Microfono.orden("micVol", 0.5); Microfono.orden("micGan", 30.0); Microfono.elegir(9)
        Microfono.arrancar(act)
        assertEquals(0.5, Microfono.volumen, 0.001)
        assertEquals(24.0, Microfono.ganancia, 0.0)
        assertEquals(9, Microfono.elegida)
    }
}
