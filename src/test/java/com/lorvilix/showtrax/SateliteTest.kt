package com.lorvilix.showtrax

import android.Manifest
import android.graphics.Color
import android.os.Looper
import android.view.Display
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket

/** A SATÉLITE phone joined to the project's own centre on loopback, driven by the centre's page bridge. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SateliteTest {
    @get:Rule val ui = createEmptyComposeRule()
    private lateinit var act: MainActivity

    @After fun fin() { Enlace.soltar(); Servidor.cerrar() }

    private fun satelite() {
        Servidor.abrir(ctx(), "Centro"); ui.hasta { Servidor.abierta }
        lanzar(Papel.SATELITE).onActivity { act = it }
        // Each clip lasts 400 ms, so reproducir, at 10 ms of looper time per step, can play one to
        // its end.
        for (v in listOf("intro", "cierre")) wav(File(Bodega.videos, "$v.wav"), 400)
        png(File(Bodega.imagenes, "logo.png"), Color.RED); png(File(Bodega.imagenes, "mapa.png"), Color.BLUE)
        Enlace.conectarA("127.0.0.1")
        // Nothing is sent until the centre has recorded this phone's hello with
        // Papel.SATELITE.texto as its role.
        ui.hasta { Servidor.invitados[Enlace.miNombre] == Papel.SATELITE.texto }
        Casa.crear(act)
    }

    /** What the centre's page asks through StxAndroid.app; waits until the satellite got it. */
    private fun pagina(json: String) {
        // The wait ends once the log grows past this size, so a command that adds no entry would
        // time out after 10 s.
        val antes = Enlace.bitacora.size
        ui.pagina("app", json)
        ui.hasta { Enlace.bitacora.size > antes }
    }


    /** A presentation display plugged in (type external). */
    private fun pantallaExterna(): Int {
        // The presentation flag set on the new display just below is what marks it as a screen the
        // scene can be shown on.
        val id = ShadowDisplayManager.addDisplay("w640dp-h360dp", 2)
        shadowOf((ctx().getSystemService(android.content.Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager)
            .getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        return id
    }

    @Test fun cumpleLasOrdenesALaHoraDelCentro() {
        satelite()
        // entrada is the fade-in in seconds, so 0.5 gives fundidoMs 500 and entrada 1 below gives
        // 1000. The mode still reads BASE until 400 ms of looper time pass.
        pagina("""{"op":"video","nombre":"intro","entrada":0.5}""")
        assertEquals(Modo.BASE, Escena.modo)
        pasar(400)
        assertEquals(Modo.VIDEO, Escena.modo)
        assertEquals("intro", Escena.videoNombre)
        assertEquals(500, Escena.fundidoMs)

        // __camara__, and the __img__, __png__, __pngoff__ and __titoff__ names below, pick
        // camera, slide, overlay, overlay off and text off rather than a file in Bodega.
        pagina("""{"op":"video","nombre":"__camara__"}"""); pasar(400)
        assertEquals(Modo.CAMARA, Escena.modo)
        pagina("""{"op":"video","nombre":"__img__:mapa","entrada":1}""")
        assertNotNull(Escena.slide); assertEquals(1000, Escena.fundidoMs)
        pagina("""{"op":"video","nombre":"__png__:logo"}""")
        assertNotNull(Escena.grafica)
        pagina("""{"op":"video","nombre":"__pngoff__"}""")
        assertNull(Escena.grafica)
        pagina("""{"op":"video","nombre":"cierre"}"""); pasar(400)
        assertEquals("cierre", Escena.videoNombre); assertNull(Escena.slide)
        pagina("""{"op":"videoNegro","salida":0}""")
        assertEquals(Modo.NEGRO, Escena.modo)
        pagina("""{"op":"videoBase"}""")
        assertEquals(Modo.BASE, Escena.modo)

        // Un texto de un invitado, el destello de prueba y el duck (que no va a la bitácora).
        Socket("127.0.0.1", Servidor.PUERTO).getOutputStream().write(
            "{\"tipo\":\"hola\",\"nombre\":\"apunte\",\"papel\":\"APUNTE\"}\n{\"tipo\":\"textoPantalla\",\"texto\":\"Hola sala\"}\n".toByteArray())
        ui.hasta { Escena.texto == "Hola sala" }
        pagina("""{"op":"video","nombre":"__titoff__"}""")
        assertEquals("", Escena.texto)
        Servidor.difundir(JSONObject().put("tipo", "prueba"))
        ui.hasta { Escena.destello }
        // After 700 ms of looper time the test flash is off again.
        pasar(700)
        assertFalse(Escena.destello)
        val antes = Enlace.bitacora.size
        // duck is sent before prueba, yet only one entry is added and the first entry is prueba.
        // So duck is not logged, and the newest entry sits at the front.
        Servidor.difundir(JSONObject().put("tipo", "duck").put("v", 0.3))
        Servidor.difundir(JSONObject().put("tipo", "prueba"))
        ui.hasta { Enlace.bitacora.size > antes }
        assertEquals("prueba", Enlace.bitacora.first().texto)
        assertEquals(antes + 1, Enlace.bitacora.size)
    }

    @Test fun loQueFaltaNoCambiaLaPantallaYElCentroLoSabe() {
        satelite()
        pagina("""{"op":"video","nombre":"__camara__"}"""); pasar(400)
        // A missing video leaves the scene on CAMARA and sets a notice. The toast checked next
        // carries the centre's wording for the same miss.
        pagina("""{"op":"video","nombre":"nada"}"""); pasar(400)
        assertEquals(Modo.CAMARA, Escena.modo)
        assertEquals("Falta el video «nada»", Escena.aviso)
        ui.hasta { ShadowToast.getTextOfLatestToast() == "Al satélite le falta el video «nada»" }
        pagina("""{"op":"video","nombre":"__img__:nada"}""")
        assertNull(Escena.slide)
        assertEquals("Falta la imagen «nada»", Escena.aviso)
    }

    @Test fun alTerminarElVideoVuelveAdondeVenia() {
        satelite()
        pagina("""{"op":"video","nombre":"intro"}"""); pasar(400)
        // reproducir runs up to 1000 steps of 10 ms. The clip ends and the scene returns to the
        // mode it came from, BASE here and CAMARA below.
        reproducir { Escena.modo == Modo.BASE }; assertEquals(Modo.BASE, Escena.modo)
        pagina("""{"op":"video","nombre":"__camara__"}"""); pasar(400)
        pagina("""{"op":"video","nombre":"cierre"}"""); pasar(400)
        assertEquals(Modo.VIDEO, Escena.modo)
        reproducir { Escena.modo == Modo.CAMARA }; assertEquals(Modo.CAMARA, Escena.modo)
        // With congelar the clip does not hand back. After 600 steps, 6 s of looper time against a
        // 400 ms clip, the mode is still VIDEO.
        pagina("""{"op":"video","nombre":"intro","congelar":true}"""); pasar(400)
        reproducir(600)
        assertEquals(Modo.VIDEO, Escena.modo)
    }

    @Test fun laEscenaEnElTelefonoAbreElPanelYSeVuelve() {
        satelite()
        // Tapping the scene's title opens the panel that lists VIDEOS. "Volver a la escena" closes
        // it.
        ui.onNodeWithText("SHOW TRAX").assertExists().performClick()
        ui.onNodeWithText("VIDEOS").assertExists()
        ui.onNodeWithText("Volver a la escena").performClick()
        ui.onNodeWithText("SHOW TRAX").assertExists()
        ui.onNodeWithText("VIDEOS").assertDoesNotExist()
    }

    @Test fun laBodegaImportaPoneLaBaseYBorra() {
        satelite()
        Documentos.instalar()
        val fuera = File(ctx().cacheDir, "fuera")
        ui.onNodeWithText("SHOW TRAX").performClick()
        ui.onNodeWithText("Importar videos").performScrollTo().performClick()
        escogerEnElSelector(act, wav(File(fuera, "ensayo.wav")), wav(File(fuera, "bis.wav")))
        // 4 is the two seeded clips plus the two imported. importando back at 0 means the copies
        // are done.
        ui.hasta { Bodega.listaVideos().size == 4 && Bodega.importando == 0 }
        ui.onNodeWithText("ensayo.wav").assertExists()
        ui.onNodeWithText("Importar imágenes").performScrollTo().performClick()
        escogerEnElSelector(act, png(File(fuera, "fondo.png"), Color.GREEN))
        ui.hasta { Bodega.listaImagenes().any { it.name == "fondo.png" } }
        ui.onNodeWithText("fondo.png").assertExists()

        ui.onNodeWithText("Poner imagen base").performScrollTo().performClick()
        // The base image is picked from the same outside file. It sets Escena.base and writes
        // Bodega.archivoBase.
        escogerEnElSelector(act, File(fuera, "fondo.png"))
        ui.hasta { Escena.base != null }
        assertTrue(Bodega.archivoBase.exists())
        ui.onNodeWithText("Quitar imagen base").performScrollTo().performClick()
        ui.hasta { Escena.base == null }

        ui.onNodeWithText("Borrar ensayo.wav").performScrollTo().performClick()
        // Deleting ensayo.wav brings the list from 4 back to 3.
        ui.hasta { Bodega.listaVideos().size == 3 }
        ui.onNodeWithText("ensayo.wav").assertDoesNotExist()
    }

    @Test fun unaPantallaExternaEnseñaLaEscena() {
        satelite()
        val id = pantallaExterna()
        // While the external screen shows the scene, the phone shows its role and a way back
        // instead of the SHOW TRAX scene.
        ui.hasta { Pantalla.externa != null }
        ui.onNodeWithText("SATÉLITE").assertExists()
        ui.onNodeWithText("Volver a la escena").assertExists()
        ShadowDisplayManager.removeDisplay(id)
        ui.hasta { Pantalla.externa == null }
        ui.onNodeWithText("SHOW TRAX").assertExists()

        pantallaExterna()
        ui.hasta { Pantalla.externa != null }
        // Switching the role to MONITOR clears Pantalla.externa at once, without any looper wait.
        Enlace.ponerPapel(act, Papel.MONITOR)
        assertNull(Pantalla.externa)
    }
}
