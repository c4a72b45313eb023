/*
 * Tests the centre's audio engine Motor and its file bank by sending JSON orders through the page
 * bridge. The results are read back as the payloads recorded by the WebQueApunta shadow for the
 * page's functions. Player volumes come from Motor's private instance map, read by reflection.
 * After each test every sound is stopped and the server closed, waiting until no guest is left, so
 * tests do not share state.
 */
package com.lorvilix.showtrax

import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The centre's audio engine and bank, driven through the page's bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebQueApunta::class])
class AudioTest {
    @get:Rule val ui = createEmptyComposeRule()

    @After fun fin() { Motor.pararTodo(0.0); Servidor.cerrar(); ui.hasta { Servidor.invitados.isEmpty() && !Servidor.abierta } }

    @Suppress("UNCHECKED_CAST")
    private fun sonidos() = Motor::class.java.getDeclaredField("instancias").apply { isAccessible = true }.get(Motor) as Map<String, Motor.Instancia>
    private fun volumen(inst: String) = sonidos().getValue(inst).p.volume
    private fun audio(json: String) = ui.pagina("audio", json)
    /** The audio events that reached the page, newest last. */
    private fun eventos(): List<JSONObject> { ui.hasta { true }; return WebQueApunta.llamadas("__stxAudioEvento").map(::JSONObject) }
    /**
     * Waits until an event of that type has reached the page, then returns the newest one.
     */
    private fun evento(tipo: String): JSONObject { ui.hasta { eventos().any { it.getString("tipo") == tipo } }; return eventos().last { it.getString("tipo") == tipo } }

    @Test fun elMotorTocaYMezclaComoDicenSusOrdenes() {
        ui.centro()
        wav(File(Almacen.carpeta, "tema.wav"), 800); wav(File(Almacen.carpeta, "aplauso.wav"), 300)
        val mando = Invitado("mando", "MANDO"); mando.espera("hola")

        // A looping play with a 0.5 s fade-in starts near silence and, after 600 ms, reaches full
        // volume.
        audio("""{"op":"tocar","inst":"m","id":"tema","fadeIn":0.5,"loop":true}""")
        assertTrue(volumen("m") < 0.1f)   // the fade starts from silence
        pasar(600)
        assertEquals(1f, volumen("m"), 0.001f)
        audio("""{"op":"vol","inst":"m","v":0.5}""")
        assertEquals(0.5f, volumen("m"), 0.001f)
        audio("""{"op":"agacha","inst":"m","a":0.5,"rampa":0}""")
        assertEquals(0.25f, volumen("m"), 0.001f)
        audio("""{"op":"duckMaestro","v":0.5,"rampa":0}""")
        // The gains multiply. Instance volume 0.5 times agacha 0.5 times the master duck 0.5 gives
        // 0.125, and the duck is also sent to the MANDO guest.
        assertEquals(0.125f, volumen("m"), 0.001f)
        assertEquals(0.5, mando.espera("duck").getDouble("v"), 0.0)
        audio("""{"op":"maestro","v":0.5}""")
        audio("""{"op":"salida","v":0.8}""")
        // Master 0.5 and output 0.8 continue the product: 0.125 × 0.5 × 0.8 = 0.05.
        assertEquals(0.05f, volumen("m"), 0.001f)
        // Duck, master and output are reset to 1, so the later steps start with no extra gain.
        // Instance m keeps its own 0.5 and agacha.
        audio("""{"op":"duckMaestro","v":1}"""); audio("""{"op":"maestro","v":1}"""); audio("""{"op":"salida","v":1}""")

        // Un sonido sin lazo termina y avisa; el de lazo sigue.
        audio("""{"op":"tocar","inst":"a","id":"aplauso"}""")
        // A sound played without loop is dropped from the map when it ends and sends a "fin" event
        // naming its instance.
        reproducir { "a" !in sonidos() }
        assertEquals("a", evento("fin").getString("inst"))
        reproducir(200)
        // The looping instance is still playing after another 200 ms.
        assertTrue(sonidos().getValue("m").p.isPlaying)

        audio("""{"op":"posicion","inst":"m"}""")
        assertEquals("m", evento("pos").getString("inst"))
        audio("""{"op":"pausar","inst":"m","fade":0}""")
        // A pause with no fade reports a position of zero or more and removes the instance.
        assertTrue(evento("pausa").getDouble("pos") >= 0)
        assertFalse("m" in sonidos())
        audio("""{"op":"tocar","inst":"x","id":"no-esta"}""")
        // Playing an id with no file sends a "falta" event carrying that id.
        assertEquals("no-esta", evento("falta").getString("id"))

        audio("""{"op":"tocar","inst":"m","id":"tema"}"""); audio("""{"op":"tocar","inst":"a","id":"aplauso"}""")
        audio("""{"op":"parar","inst":"a","fade":0.2}""")
        assertTrue("a" in sonidos())   // still fading
        audio("""{"op":"duckMaestro","v":1,"rampa":0.1}""")   // a duck meanwhile doesn't bring it back
        // During a 0.2 s stop fade the instance stays, a duck change meanwhile does not bring it
        // back, and 300 ms later it is gone.
        pasar(300); assertFalse("a" in sonidos())
        audio("""{"op":"pararTodo"}""")
        assertTrue(sonidos().isEmpty())
    }

    @Test fun elBancoGuardaListaRenombraBorraEImporta() {
        val act = ui.centro()
        wav(File(Almacen.carpeta, "tema.wav"))
        val datos = Base64.encodeToString(wav(File(act.cacheDir, "x.wav")).readBytes(), Base64.NO_WRAP)
        // The id "../voz" is saved as voz.wav inside Almacen.carpeta, so the leading path is
        // dropped.
        audio("""{"op":"guardar","id":"../voz","ext":"wav","b64":"$datos"}""")
        assertTrue(evento("guardado").getBoolean("ok"))
        assertTrue(File(Almacen.carpeta, "voz.wav").exists())
        audio("""{"op":"banco"}""")
        ui.hasta { WebQueApunta.llamadas("__stxBanco").isNotEmpty() }
        val banco = org.json.JSONArray(WebQueApunta.llamadas("__stxBanco").last())
        // The bank lists both files, in this order, with their extension in the id.
        assertEquals(listOf("tema.wav", "voz.wav"), (0 until banco.length()).map { banco.getJSONObject(it).getString("id") })
        audio("""{"op":"tiene","id":"voz"}""")
        assertTrue(evento("tiene").getBoolean("ok"))
        audio("""{"op":"espacio"}""")
        assertEquals(2, evento("espacio").getInt("archivos"))

        ui.pagina("app", """{"op":"renombrar","mapa":{"voz":"Voz final","tema":"tema.wav","nada":"x"}}""")
        ui.hasta { WebQueApunta.llamadas("__stxRenombrados").isNotEmpty() }
        // Only voz is reported, as "Voz final.wav". tema keeps the same name and nada matches no
        // file, so neither appears.
        assertEquals("""{"voz":"Voz final.wav"}""", WebQueApunta.llamadas("__stxRenombrados").last())
        audio("""{"op":"borrarAudio","id":"Voz final"}""")
        assertFalse(File(Almacen.carpeta, "Voz final.wav").exists())

        Documentos.instalar()
        audio("""{"op":"importarAudio","destino":"p'ad"}""")
        escogerEnElSelector(act, wav(File(act.cacheDir, "fuera/tema.wav"), 200), wav(File(act.cacheDir, "fuera/otro.wav")))
        ui.hasta { WebQueApunta.llamadas("__stxImportados").isNotEmpty() }
        // The quote in the destination comes back stripped as 'pad'. The imported tema collides
        // with the existing tema.wav and is numbered "tema 2.wav".
        assertEquals("""["tema 2.wav","otro.wav"], 'pad'""", WebQueApunta.llamadas("__stxImportados").last())
        // Otro audio más con el mismo nombre: la copia anterior queda.
        val copia = File(Almacen.carpeta, "tema 2.wav").readBytes()
        audio("""{"op":"importarAudio","destino":"pad"}""")
        escogerEnElSelector(act, wav(File(act.cacheDir, "otra/tema.wav"), 300))
        ui.hasta { WebQueApunta.llamadas("__stxImportados").size == 2 }
        assertEquals("""["tema 3.wav"], 'pad'""", WebQueApunta.llamadas("__stxImportados").last())
        // A third tema becomes "tema 3.wav", and tema 2.wav keeps its earlier bytes.
        assertTrue(copia.contentEquals(File(Almacen.carpeta, "tema 2.wav").readBytes()))
    }
}
