/*
 * Drives the centre role end to end under Robolectric: ui.centro gives the centre's activity,
 * Invitado sockets act as guest phones talking to Servidor, and ui.pagina sends messages as the
 * web page would. The WebQueApunta shadow records every script evaluated on Casa.web, and llamadas
 * reads back the arguments each page function got. Tests can therefore check both what reaches the
 * guests and what goes down to the page. Servidor, Camaras, Microfono and Casa are shared
 * singletons whose state carries from one step to the next inside a test, and fin returns Servidor
 * to closed and guest-free.
 */
package com.lorvilix.showtrax

import android.content.Context
import android.content.Intent
import android.media.AudioSystem
import android.media.AudioManager
import android.view.TextureView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The centre from behind the role gate: the page's bridge, the guests' orders and the centre's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebQueApunta::class])
class CentroTest {
    /**
     * The rule launches no activity of its own; each test gets one from ui.centro, and the rule is
     * used to wait on and drive Compose.
     */
    @get:Rule val ui = createEmptyComposeRule()

    /**
     * Closing is not enough on its own: the wait for an empty guest map and a closed server keeps
     * the next test from meeting this test's guests or socket.
     */
    @After fun fin() { Servidor.cerrar(); ui.hasta { Servidor.invitados.isEmpty() && !Servidor.abierta } }

    /**
     * Runs one hasta pass whose condition is already true before reading the record, so that work
     * the centre has posted can run first and the counts are not behind the page messages just
     * sent.
     */
    private fun llamadas(f: String): List<String> { ui.hasta { true }; return WebQueApunta.llamadas(f) }

    /**
     * A MONITOR guest joins, a page "stx" state goes out to it as "estado", and listaV decides
     * when the centre asks the page for its list through __stxLista.
     */
    @Test fun elEstadoDeLaPaginaYSuListaLleganALosInvitados() {
        ui.centro()
        // Waiting for the centre's own hola makes sure the guest is registered before the page
        // state is sent, so the broadcast reaches it.
        val monitor = Invitado("monitor", "MONITOR"); monitor.espera("hola")
        ui.pagina("stx", """{"acto":"Uno","resta":30,"listaV":3}""")
        val estado = monitor.espera("estado")
        assertEquals("Uno", estado.getString("acto")); assertFalse(estado.getBoolean("cam"))
        // La lista se le pide a la página y se reparte.
        assertEquals(1, llamadas("__stxLista").size)
        // The page answers through the callback of the last evaluated script, and its value is a
        // JSON-quoted string, so the array is quoted the way a JavaScript string result comes
        // back.
        shadowOf(Casa.web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("""[{"id":"p1","n":"Intro"}]"""))
        assertEquals("p1", JSONArray(monitor.espera("lista").getString("json")).getJSONObject(0).getString("id"))
        // La misma versión no se vuelve a pedir; una nueva, o un invitado que la pide, sí.
        ui.pagina("stx", """{"acto":"Uno","listaV":3}""")
        assertEquals(1, llamadas("__stxLista").size)
        ui.pagina("stx", """{"acto":"Uno","listaV":4}""")
        assertEquals(2, llamadas("__stxLista").size)
        // Replies to the version-4 request with the string null; no lista is awaited from this
        // reply.
        shadowOf(Casa.web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        monitor.manda(JSONObject().put("tipo", "pideLista"))
        // Servidor.pidenLista is set by the guest's pideLista, and because of it the next stx,
        // still at version 4, asks the page a third time.
        ui.hasta { Servidor.pidenLista }
        ui.pagina("stx", """{"acto":"Uno","listaV":4}""")
        assertEquals(3, llamadas("__stxLista").size)
    }

    /**
     * Each "app" op either acts at once (export, mic duck, camera, toasts) or, when it is
     * unsupported or its target is missing, ends up in Casa.pendientes.
     */
    @Test fun lasOrdenesDeLaAppSeCumplenOSeApuntan() {
        val act = ui.centro()
        // The name gira/2026.json is written as gira-2026.json inside cacheDir/exportar, so the
        // slash makes no subfolder.
        ui.pagina("app", """{"op":"exportar","nombre":"gira/2026.json","json":"{\"show\":1}"}""")
        assertEquals("{\"show\":1}", File(act.cacheDir, "exportar/gira-2026.json").readText())
        // Exporting starts a chooser whose inner intent carries a content URI under the app's
        // authority; reading that URI through contentResolver shows the same bytes are served.
        val elegir = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, elegir.action)
        val mandar = elegir.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://com.lorvilix.showtrax.archivos/exportar/gira-2026.json",
            mandar.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString())
        assertEquals("{\"show\":1}", act.contentResolver.openInputStream(mandar.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!)!!.reader().readText())

        // micDuck flips duckPorVoz rather than setting it, so the check compares against the value
        // from before.
        val duck = Microfono.duckPorVoz
        ui.pagina("app", """{"op":"mic","que":"micDuck"}""")
        assertEquals(!duck, Microfono.duckPorVoz)

        // With no guests, camaraManual only shows a toast; once a CÁMARA guest is listed in
        // Camaras.disponibles, the same op sends it camaraRemotaOn and puts it on screen.
        ui.hasta { Servidor.invitados.isEmpty() }
        ui.pagina("app", """{"op":"camaraManual"}""")
        ui.hasta { ShadowToast.getTextOfLatestToast() == "No hay ningún teléfono de CÁMARA enlazado" }
        val cam = Invitado("cam1", "CÁMARA"); cam.espera("hola")
        ui.hasta { Camaras.disponibles() == listOf("cam1") }
        ui.pagina("app", """{"op":"camaraManual"}""")
        assertEquals("cam1", cam.espera("camaraRemotaOn").getString("quien"))
        assertTrue(Camaras.enPantalla)
        ui.pagina("app", """{"op":"camaraFuera"}""")
        cam.espera("camaraRemotaOff")
        assertFalse(Camaras.enPantalla)

        ui.pagina("app", """{"op":"pedirCompleto"}""")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("En esta versión de prueba"))
        ui.pagina("app", """{"op":"pad"}""")
        assertEquals("El pad MIDI todavía no está en la versión de Android", ShadowToast.getTextOfLatestToast())
        // After the first pad toast, a second pad or an unknown op shows no new toast; both are
        // kept in Casa.pendientes instead.
        val avisos = ShadowToast.shownToastCount()
        ui.pagina("app", """{"op":"pad"}"""); ui.pagina("app", """{"op":"otraCosa"}""")
        assertEquals(avisos, ShadowToast.shownToastCount())
        assertTrue(Casa.pendientes.containsAll(listOf("pad", "otraCosa")))
        // Sin satélites, lo de la pantalla grande queda pendiente.
        ui.pagina("app", """{"op":"video","nombre":"intro"}""")
        assertTrue("pantalla" in Casa.pendientes)
    }

    /**
     * Messages from a MANDO go the other way: cmd and tag become calls on page functions, and
     * textoPantalla is broadcast to the guests.
     */
    @Test fun lasOrdenesDeLosInvitadosBajanALaPagina() {
        ui.centro()
        val mando = Invitado("mando", "MANDO"); mando.espera("hola")
        val otro = Invitado("sat", "SATÉLITE"); otro.espera("hola")
        // Sends a cmd with que, and a numeric v only when one is given.
        fun cmd(que: String, v: Double? = null) = mando.manda(JSONObject().put("tipo", "cmd").put("que", que).apply { v?.let { put("v", it) } })
        // A cue with no id reaches __stxCue as an empty JSON string, and the id p"2 arrives with
        // its quote escaped, so ids go to the page as quoted JS strings.
        cmd("cue"); mando.manda(JSONObject().put("tipo", "cmd").put("que", "cue").put("id", "p\"2"))
        // Siguiente reaches __stxCmd lowercased, and the empty cmd makes no call, since __stxCmd
        // records just one entry.
        cmd("maestro", 0.7); cmd("salida", 0.4); cmd("Siguiente"); cmd("")
        // The uid 04:a1-B2 becomes 04a1B2, with colons and dashes dropped and case kept; "::"
        // leaves nothing and produces no __stxTag call.
        mando.manda(JSONObject().put("tipo", "tag").put("uid", "04:a1-B2"))
        mando.manda(JSONObject().put("tipo", "tag").put("uid", "::"))
        // The tag is the last message sent, so the checks below wait on __stxTag before reading
        // the other calls.
        ui.hasta { llamadas("__stxTag").isNotEmpty() }
        assertEquals(listOf("\"\"", "\"p\\\"2\""), llamadas("__stxCue"))
        assertEquals(listOf("0.7"), llamadas("__stxMaestro"))
        assertEquals(listOf("0.4"), llamadas("__stxSalida"))
        assertEquals(listOf("\"siguiente\""), llamadas("__stxCmd"))
        assertEquals(listOf("\"04a1B2\""), llamadas("__stxTag"))

        val duck = Microfono.duckPorVoz
        cmd("micDuck")
        ui.hasta { Microfono.duckPorVoz != duck }
        // textoPantalla from the MANDO reaches every guest, the sender included.
        mando.manda(JSONObject().put("tipo", "textoPantalla").put("texto", "Bienvenidos"))
        assertEquals("Bienvenidos", otro.espera("textoPantalla").getString("texto"))
        assertEquals("Bienvenidos", mando.espera("textoPantalla").getString("texto"))
        // faltaEnSatelite from a satellite becomes a toast naming what is missing and its name.
        otro.manda(JSONObject().put("tipo", "faltaEnSatelite").put("cosa", "el video").put("nombre", "intro"))
        ui.hasta { ShadowToast.getTextOfLatestToast() == "Al satélite le falta el video «intro»" }
    }

    /**
     * The Aparatos sheet lists guests and audio inputs. Picking a camera turns it on remotely,
     * picking an input sets Microfono.elegida, and the chosen camera shows as a TextureView over
     * the page until it is removed.
     */
    @Test fun lasPantallasDelCentro() {
        val am = ctx().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Robolectric's builder makes outputs: its port is turned into an input with an id.
        fun entrada(tipo: Int, id: Int) = AudioDeviceInfoBuilder.newBuilder().build().also {
            // These framework fields are reached by reflection so that the built device reports
            // the given type and id as an input.
            val puerto = ReflectionHelpers.getField<Any>(it, "mPort")
            ReflectionHelpers.setField(puerto, "mType", tipo); ReflectionHelpers.setField(puerto, "mRole", 1 /* ROLE_SOURCE */)
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(puerto, "mHandle"), "mId", id)
        }
        // The built-in mic gets id 7 and the line input id 9, so choosing "Entrada de línea" must
        // leave elegida at 9.
        shadowOf(am).setInputDevices(listOf(entrada(AudioSystem.DEVICE_IN_BUILTIN_MIC, 7), entrada(AudioSystem.DEVICE_IN_LINE, 9)))
        val act = ui.centro()
        // The page WebView already has a parent, so it is in the layout before the sheet opens.
        assertNotNull(Casa.web!!.parent)
        val cam = Invitado("cam1", "CÁMARA"); cam.espera("hola")
        ui.hasta { Servidor.invitados.size == 1 }
        ui.onNodeWithText("Aparatos").performClick()
        // Guest rows read "name · role".
        ui.onNodeWithText("cam1 · CÁMARA").assertExists()
        ui.onNodeWithText("cam1").performScrollTo().performClick()
        assertEquals("cam1", cam.espera("camaraRemotaOn").getString("quien"))
        assertEquals("cam1", Camaras.activa)
        // A leading ● marks the chosen camera or input.
        ui.onNodeWithText("● cam1").assertExists()
        ui.onNodeWithText("Entrada de línea").performScrollTo().performClick()
        ui.onNodeWithText("● Entrada de línea").assertExists()
        assertEquals(9, Microfono.elegida)
        ui.onNodeWithText("Micrófono del teléfono").assertExists()
        ui.onNodeWithText("Cerrar").performClick()
        ui.waitForIdle()

        // La cámara remota sale encima de la página.
        fun texturas(v: android.view.View): Int = (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).sumOf { texturas(g.getChildAt(it)) } } ?: if (v is TextureView) 1 else 0
        // texturas counts the TextureViews in the whole tree under decorView: one while the remote
        // camera shows, none after "Quitar la cámara".
        assertEquals(1, texturas(act.window.decorView))
        ui.onNodeWithText("Aparatos").performClick()
        ui.onNodeWithText("Quitar la cámara").performScrollTo().performClick()
        ui.onNodeWithText("Cerrar").performClick()
        ui.waitForIdle()
        assertEquals(0, texturas(act.window.decorView))
    }
}
