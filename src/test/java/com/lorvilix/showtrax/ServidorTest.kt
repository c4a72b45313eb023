/*
 * Robolectric test of the centre's socket server with guests on plain sockets. Before each test
 * the server opens under the name Centro and the test waits until it is open; after each test it
 * is closed. One test follows guests through hello, the time query, the relay of their messages,
 * the replay of the latest state and list to a late guest, and the disconnects.
 */
package com.lorvilix.showtrax

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The centre's server with guests on plain sockets. */
@RunWith(RobolectricTestRunner::class)
class ServidorTest {
    @Before fun abrir() { Servidor.abrir(ctx(), "Centro"); esperar { Servidor.abierta } }
    @After fun cerrar() = Servidor.cerrar()

    @Test fun recibeInvitadosLesReparteYLosDespide() {
        val recibidos = mutableListOf<JSONObject>()
        // Gathers every message the centre itself receives from guests, in order of arrival.
        Servidor.alRecibir = { m, _ -> recibidos.add(m) }
        val mando = Invitado("mando", "MANDO")
        assertEquals("hola", mando.espera("hola").getString("tipo"))
        val monitor = Invitado("monitor", "MONITOR")
        esperar { Servidor.invitados == mapOf("mando" to "MANDO", "monitor" to "MONITOR") }

        mando.manda(JSONObject().put("tipo", "hora?").put("t1", 12.5))
        val hora = mando.espera("hora!")
        // The time reply echoes the guest's t1 and adds t2 and t3, with t3 never before t2.
        assertEquals(12.5, hora.getDouble("t1"), 0.0)
        assertTrue(hora.getDouble("t3") >= hora.getDouble("t2"))

        // Los recados y dibujos pasan a los demás, no vuelven al que los manda; todo llega al centro.
        mando.manda(JSONObject().put("tipo", "recado").put("texto", "¡Ya!"))
        assertEquals("¡Ya!", monitor.espera("recado").getString("texto"))
        mando.manda(JSONObject().put("tipo", "dibujo").put("trazo", 1))
        monitor.espera("dibujo")
        mando.manda(JSONObject().put("tipo", "cmd").put("que", "cue").put("id", "p1"))
        esperar { recibidos.size == 3 }
        assertEquals(listOf("recado", "dibujo", "cmd"), recibidos.map { it.getString("tipo") })
        // The sender gets none of its own messages back.
        assertNull(mando.llega.firstOrNull { it.optString("tipo") in setOf("recado", "dibujo", "cmd") })
        // cmd reaches the centre but is not passed on to the other guests.
        assertNull(monitor.llega.firstOrNull { it.optString("tipo") == "cmd" })

        // El que llega tarde recibe el último estado y la última lista.
        Servidor.difundir(JSONObject().put("tipo", "estado").put("acto", "Uno"))
        Servidor.difundir(JSONObject().put("tipo", "lista").put("json", "[]"))
        Servidor.difundir(JSONObject().put("tipo", "estado").put("acto", "Dos"))
        // The monitor gets both states in order, the second being "Dos".
        assertEquals("Dos", monitor.espera("estado").let { monitor.espera("estado") }.getString("acto"))
        val tarde = Invitado("tarde", "SATÉLITE")
        // A guest joining late gets only the latest state first, "Dos" rather than "Uno", and then
        // the last list.
        assertEquals("Dos", tarde.espera("estado").getString("acto"))
        tarde.espera("lista")
        assertTrue(Servidor.pidenLista)

        monitor.cerrar()
        esperar { "monitor" !in Servidor.invitados }
        // Closing the server empties the guest list and drops the connection of every guest still
        // there, as mando shows.
        Servidor.cerrar()
        esperar { !Servidor.abierta && Servidor.invitados.isEmpty() }
        esperar { mando.fuera }
    }
}
