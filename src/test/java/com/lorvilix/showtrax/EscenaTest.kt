package com.lorvilix.showtrax

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Escena's rules (where a video returns, the graphics cover, the fades) and Satelite's timing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EscenaTest {
    private lateinit var a: File
    private lateinit var b: File
    private lateinit var img: File

    @Before fun escena() {
        Bodega.arrancar(ctx()); Escena.arrancar(ctx())
        a = wav(File(Bodega.videos, "a.wav")); b = wav(File(Bodega.videos, "b.wav"))
        img = png(File(Bodega.imagenes, "g.png"))
        Escena.volverABase(0.0); Escena.quitarGrafica()
    }

    private fun video(f: File, entrada: Double? = null, congelar: Boolean? = null, limpio: Boolean = false) =
        Escena.mostrarVideo(f, entrada, null, congelar, false, 1f, limpio)

    @Test fun elVideoVuelveAdondeVenia() {
        video(a, congelar = false); Escena.videoTermino()
        assertEquals(Modo.BASE, Escena.modo)
        // Desde la cámara, y un video tras otro hereda el regreso.
        Escena.mostrarCamara(0.0); video(a); video(b); Escena.videoTermino()
        assertEquals(Modo.CAMARA, Escena.modo)
        // Una slide corta el video y ya no vuelve a la cámara.
        video(a); Escena.mostrarSlide(img, 0.0)
        assertEquals(Modo.BASE, Escena.modo)
        video(b); Escena.videoTermino()
        assertEquals(Modo.BASE, Escena.modo)
        // Congelar se queda, también en la orden siguiente que no lo dice.
        video(a, congelar = true); Escena.videoTermino()
        assertEquals(Modo.VIDEO, Escena.modo)
        video(b); Escena.videoTermino()
        assertEquals(Modo.VIDEO, Escena.modo)
    }

    @Test fun lasGraficasSeTapanYSeDestapan() {
        Escena.ponerGrafica(img)
        assertFalse(Escena.graficasTapadas)
        Escena.volverABase(0.0)   // ya en la base: nada cambia
        assertFalse(Escena.graficasTapadas)
        video(a); Escena.volverABase(0.0)
        assertTrue(Escena.graficasTapadas)
        Escena.mostrarCamara(0.0)
        assertFalse(Escena.graficasTapadas)
        Escena.negro(0.0)
        assertTrue(Escena.graficasTapadas)
        Escena.ponerGrafica(img)
        assertFalse(Escena.graficasTapadas)
        video(a, limpio = true)
        assertTrue(Escena.graficasTapadas)
    }

    @Test fun losFundidosSeGuardanEntreOrdenes() {
        video(a, entrada = 1.5)
        assertEquals(1500, Escena.fundidoMs)
        video(b)
        assertEquals(1500, Escena.fundidoMs)
        Escena.volverABase(2.0)
        assertEquals(2000, Escena.fundidoMs)
        Escena.negro(null)
        assertEquals(2000, Escena.fundidoMs)
        Escena.mostrarCamara(null)
        assertEquals(1500, Escena.fundidoMs)
        // El video que vuelve solo a la cámara corta, y el fundido guardado sigue.
        video(a); Escena.videoTermino()
        assertEquals(0, Escena.fundidoMs)
        video(b)
        assertEquals(1500, Escena.fundidoMs)
        Escena.mostrarSlide(img, 0.25)
        assertEquals(250, Escena.fundidoMs)
    }

    @Test fun elSateliteEsperaLaHoraDelCentro() {
        Escena.mostrarCamara(0.0)
        Satelite.orden(JSONObject().put("tipo", "negro").put("cuando", Enlace.ahora() + 0.5))
        pasar(300)
        assertEquals(Modo.CAMARA, Escena.modo)
        pasar(300)
        assertEquals(Modo.NEGRO, Escena.modo)
        // Una hora ya pasada, o sin hora: en seguida.
        Satelite.orden(JSONObject().put("tipo", "base").put("cuando", Enlace.ahora() - 1))
        pasar(0)
        assertEquals(Modo.BASE, Escena.modo)
        Satelite.orden(JSONObject().put("tipo", "camara"))
        pasar(0)
        assertEquals(Modo.CAMARA, Escena.modo)
    }
}
