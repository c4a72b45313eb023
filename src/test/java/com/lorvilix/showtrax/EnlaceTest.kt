/*
 * Tests Enlace, the helper phones' link, against a real Servidor on loopback or against
 * CentroDePrueba, a socket stub whose replies a test can script. A link starts from the address
 * field and "Entrar", from a centre found on the network, or from Enlace.conectarA. enlazado waits
 * until Enlace holds a centre and Servidor lists this phone under the role's text. Enlace and
 * Servidor are singletons, so fin releases the link and closes the server after each test, and
 * NAME_ASCENDING fixes the order the tests run in.
 */
package com.lorvilix.showtrax

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

/** The helper roles against the project's own centre (Servidor) on loopback. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the Mando's first list comes before the others
class EnlaceTest {
    @get:Rule val ui = createEmptyComposeRule()

    /**
     * Releases the link, then closes the server, since both outlive the test.
     */
    @After fun fin() { Enlace.soltar(); Servidor.cerrar() }

    /**
     * Opens the centre under the given name and waits until it is open; the discovery test uses
     * the name Sala.
     */
    private fun centro(nombre: String = "Centro") { Servidor.abrir(ctx(), nombre); ui.hasta { Servidor.abierta } }
    /**
     * The single text field is cleared first, so an earlier address never prefixes the new one.
     */
    private fun entrar(direccion: String) {
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.onNode(hasSetTextAction()).performTextInput(direccion)
        ui.onNodeWithText("Entrar").performClick()
    }
    /**
     * Both ends must agree: Enlace holds a centre, and Servidor's guest map has Enlace.miNombre
     * with the role's text.
     */
    private fun enlazado(papel: Papel) = ui.hasta { Enlace.conectado != null && Servidor.invitados[Enlace.miNombre] == papel.texto }

    @Test fun entraPorDireccionVuelveSoloYSueltaAlCentro() {
        centro()
        lanzar(Papel.MONITOR)
        // An empty address must not link: after 300 ms conectado is still null.
        entrar("")
        Thread.sleep(300); ui.waitForIdle()
        assertNull(Enlace.conectado)
        entrar("127.0.0.1")
        enlazado(Papel.MONITOR)
        // With no port given, 7703 is used, and the address also serves as the name.
        assertEquals(Centro("127.0.0.1", "127.0.0.1", 7703), Enlace.conectado)

        // Closing the centre drops the link, shows "Sin centro" and an aviso starting "No entró";
        // reopening it links again with no new input.
        Servidor.cerrar()
        ui.hasta { Enlace.conectado == null }
        ui.onNodeWithText("Sin centro").assertExists()
        ui.hasta { Enlace.aviso.startsWith("No entró") }
        ui.onNodeWithText(Enlace.aviso).assertExists()
        centro()
        enlazado(Papel.MONITOR)

        // After soltar the phone stays unlinked: three seconds later it still has not gone back on
        // its own, though the centre is open.
        Enlace.soltar()
        ui.hasta { Enlace.conectado == null && Servidor.invitados.isEmpty() }
        Thread.sleep(3000); ui.waitForIdle()
        assertNull(Enlace.conectado)
        // An explicit :7703 links the same way.
        entrar("127.0.0.1:7703")
        enlazado(Papel.MONITOR)
        // Un puerto que no es número queda en el de siempre.
        Enlace.soltar()
        // The spaces around the address are dropped, and "siete" falls back to 7703.
        entrar(" 127.0.0.1:siete ")
        enlazado(Papel.MONITOR)
        assertEquals(7703, Enlace.conectado?.puerto)
    }

    @Test fun encuentraAlCentroEnLaRedYVuelveAlUltimo() {
        centro("Sala")
        lanzar(Papel.MANDO)
        ui.hasta { Enlace.centros.isNotEmpty() }
        assertEquals(Centro("Sala", "127.0.0.1", 7703), Enlace.centros.single())
        ui.onNodeWithText("Sala  (127.0.0.1)").performClick()
        enlazado(Papel.MANDO)
        assertEquals("Sala", ctx().getSharedPreferences("showtrax", Context.MODE_PRIVATE).getString("ultimoCentro", null))

        // La app vuelve a abrir sin enlace: el último centro se toma solo al aparecer en la red.
        Enlace.soltar(); Servidor.cerrar()
        ui.hasta { Enlace.conectado == null && !Servidor.abierta }
        // With ultimoCentro set and Enlace restarted, opening a centre named Sala is enough: the
        // link forms with no tap.
        ctx().getSharedPreferences("showtrax", Context.MODE_PRIVATE).edit().putString("ultimoCentro", "Sala").commit()
        Enlace.arrancar(ctx())
        centro("Sala")
        enlazado(Papel.MANDO)
        assertEquals("Sala", Enlace.conectado?.nombre)
    }

    /**
     * Two attempts overlap: the first hangs on a full queue and the second links, and the first
     * one giving up must not release the second's link.
     */
    @Test fun elIntentoAnteriorNoSueltaAlCentroNuevo() {
        lanzar(Papel.MONITOR)
        // Un centro cuya cola está llena: el intento espera hasta rendirse a los 6 s.
        val lleno = java.net.ServerSocket(0, 1)
        repeat(2) { java.net.Socket("127.0.0.1", lleno.localPort) }
        Enlace.conectarA("127.0.0.1:${lleno.localPort}")
        val otro = CentroDePrueba()
        Enlace.conectarA("127.0.0.1:${otro.puerta.localPort}")
        ui.hasta { Enlace.conectado?.puerto == otro.puerta.localPort }
        // 6.5 s passes the 6 s give-up, and the cmd "sigue" sent afterwards must still reach the
        // second centre.
        Thread.sleep(6500); ui.waitForIdle()
        Enlace.cmd("sigue")
        ui.hasta { otro.lineas.any { "sigue" in it } }
        assertEquals(otro.puerta.localPort, Enlace.conectado?.puerto)
        otro.cerrar(); lleno.close()
    }

    /**
     * Enlace measures the clock offset with hora? and hora! exchanges: against the local Servidor
     * it comes out near 0, and against a stub 5 s ahead it comes out at 5, which Enlace.ahora then
     * adds to local time.
     */
    @Test fun elRelojSePoneEnLaHoraDelCentro() {
        centro()
        lanzar(Papel.MONITOR)
        entrar("127.0.0.1")
        ui.hasta { Enlace.relojMedido }
        assertEquals(0.0, Enlace.desfase, 0.05)
        assertNotNull(Enlace.viaje)

        // Un centro que va 5 s adelantado.
        val adelantado = CentroDePrueba { l, w ->
            val m = JSONObject(l)
            val t = System.currentTimeMillis() / 1000.0 + 5
            if (m.optString("tipo") == "hora?") w.println(JSONObject().put("tipo", "hora!").put("t1", m.get("t1")).put("t2", t).put("t3", t))
        }
        Enlace.soltar()
        entrar("127.0.0.1:${adelantado.puerta.localPort}")
        ui.hasta { Enlace.conectado?.puerto == adelantado.puerta.localPort && Enlace.relojMedido }
        assertEquals(5.0, Enlace.desfase, 0.05)
        assertEquals(5.0, Enlace.ahora() - System.currentTimeMillis() / 1000.0, 0.05)
        adelantado.cerrar()
    }

    /**
     * Two stubs answer badly: one moves t1 by 0.002 so that it matches no question, the other
     * leaves out t2 and t3; either way relojMedido stays false.
     */
    @Test fun laHoraSoloCuentaConRespuestasASusPreguntas() {
        lanzar(Papel.MONITOR)
        // Uno contesta a otra pregunta, el otro sin t2/t3: ninguno mide el reloj.
        for (respuesta in listOf<(JSONObject) -> JSONObject>(
            { it.put("t1", it.getDouble("t1") + 0.002).put("t2", 1.0).put("t3", 1.0) }, { it })) {
            val c = CentroDePrueba { l, w ->
                val m = JSONObject(l)
                if (m.optString("tipo") == "hora?") w.println(respuesta(JSONObject().put("tipo", "hora!").put("t1", m.get("t1"))))
            }
            Enlace.conectarA("127.0.0.1:${c.puerta.localPort}")
            ui.hasta { Enlace.conectado != null && c.lineas.any { it.contains("hora?") } }
            // 300 ms gives the bad reply time to arrive and be turned down.
            Thread.sleep(300); ui.waitForIdle()
            assertFalse(Enlace.relojMedido)
            c.cerrar(); Enlace.soltar()
        }
    }

    /**
     * Servidor's broadcasts drive the Monitor screen: an estado with resta 75 shows 1:15 and
     * counts down, recado and recadoFuera show and clear a message, transcurrido 61 switches the
     * clock to show time, and an estado with neither shows --:--.
     */
    @Test fun elMonitorEnseñaElEstadoDelShow() {
        centro()
        lanzar(Papel.MONITOR)
        entrar("127.0.0.1")
        enlazado(Papel.MONITOR)
        Servidor.difundir(JSONObject().put("tipo", "lista").put("json", JSONArray().put(JSONObject().put("id", "a1").put("n", "Obertura")).toString()))
        Servidor.difundir(JSONObject().put("tipo", "estado").put("resta", 75).put("acto", "Acto 2")
            .put("ahora", "Obertura").put("proxima", "Vals").put("notaAhora", "luces abajo").put("notaProxima", "telón")
            .put("sonandoIds", JSONArray().put("a1")))
        ui.hasta { Enlace.show.resta == 75 }
        // acto is shown in capitals, and sonandoIds a1 is looked up in the list to give "SUENA:
        // Obertura".
        for (t in listOf("ACTO 2", "1:15", "AHORA: Obertura", "SIGUE: Vals", "luces abajo", "telón", "SUENA: Obertura"))
            ui.onNodeWithText(t).assertExists()
        ui.onNodeWithText("Sin noticias del centro").assertDoesNotExist()
        // Real time and the Compose main clock both move on 1.1 s before 1:14 is expected.
        Thread.sleep(1100); ui.mainClock.advanceTimeBy(1100)
        ui.onNodeWithText("1:14").assertExists()

        Servidor.difundir(JSONObject().put("tipo", "recado").put("texto", "¡Cinco minutos!"))
        ui.hasta { Enlace.recado.isNotEmpty() }
        ui.onNodeWithText("¡Cinco minutos!").assertExists()
        Servidor.difundir(JSONObject().put("tipo", "recadoFuera"))
        ui.hasta { Enlace.recado.isEmpty() }
        ui.onNodeWithText("¡Cinco minutos!").assertDoesNotExist()

        Servidor.difundir(JSONObject().put("tipo", "estado").put("transcurrido", 61))
        ui.hasta { Enlace.show.transcurrido == 61 }
        ui.onNodeWithText("TIEMPO DEL SHOW").assertExists()
        ui.onNodeWithText("1:01").assertExists()
        // An estado with no fields sets transcurrido back to null rather than keeping 61.
        Servidor.difundir(JSONObject().put("tipo", "estado"))
        ui.hasta { Enlace.show.transcurrido == null }
        ui.onNodeWithText("--:--").assertExists()
    }

    @Test fun elMandoDisparaLasPistasDelCentro() {
        val llegan = java.util.concurrent.LinkedBlockingQueue<JSONObject>()
        centro()
        lanzar(Papel.MANDO)
        // Every message the Mando sends is put into llegan, so taps can be checked in the order
        // they were made.
        Servidor.alRecibir = { m, _ -> llegan.add(m) }
        entrar("127.0.0.1")
        enlazado(Papel.MANDO)
        // The waiting text shows until a lista arrives and listaLlego turns true.
        ui.onNodeWithText("Esperando la lista del centro…").assertExists()
        // Three entries: a numbered track, a note that shows as disabled, and a track flagged
        // falta that shows FALTA.
        val lista = JSONArray()
            .put(JSONObject().put("id", "p1").put("n", "Intro").put("num", 1))
            .put(JSONObject().put("id", "n1").put("n", "Cambio de vestuario").put("nota", true))
            .put(JSONObject().put("id", "p2").put("n", "Final").put("num", 2).put("falta", true))
        Servidor.difundir(JSONObject().put("tipo", "lista").put("json", lista.toString()))
        ui.hasta { Enlace.listaLlego }
        ui.onNodeWithText("FALTA").assertExists()
        ui.onNodeWithText("Cambio de vestuario").assertIsNotEnabled()
        ui.onNodeWithText("Final").performClick()
        val cue = ui.sacar(llegan)
        assertEquals("cmd", cue.getString("tipo")); assertEquals("cue", cue.getString("que")); assertEquals("p2", cue.getString("id"))
        // MIC and then DUCK MIC send micOn and micDuck, in that order.
        ui.onNodeWithText("MIC").performClick()
        ui.onNodeWithText("DUCK MIC").performClick()
        assertEquals("micOn", ui.sacar(llegan).getString("que"))
        assertEquals("micDuck", ui.sacar(llegan).getString("que"))

        // La bitácora y la cabecera.
        ui.hasta { Enlace.viaje != null }
        // The header shows the address and the round trip from Enlace.viaje in ms.
        ui.onNodeWithText("Enlazado con 127.0.0.1 · ${Enlace.viaje} ms").assertExists()
        ui.onNodeWithText("Bitácora").performClick()
        for (t in listOf("← lista del show (3)", "→ cmd cue", "← ${Enlace.miNombre} es ", "enlazado con 127.0.0.1"))
            // Each bitácora entry is rebuilt as shown: sale true gives a leading →, false a ←,
            // null nothing; the expected texts only need to match the start.
            assertTrue(t, Enlace.bitacora.any { "${when (it.sale) { true -> "→ "; false -> "← "; null -> "" }}${it.texto}".startsWith(t) })
        ui.onNodeWithText("→ cmd cue", substring = true).assertExists()
        ui.onNodeWithText("Cerrar bitácora").performClick()
        ui.onNodeWithText("Final").assertExists()
    }
}
