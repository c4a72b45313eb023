/*
 * Tests the camera phone sending frames to the centre and the centre decoding them. The camera and
 * codecs are the CamaraDePrueba and CodecDePrueba stubs. Most tests open a Servidor centre in the
 * same process, launch MainActivity in a role and connect over loopback. One test instead uses
 * CentroDePrueba, a bare socket centre, to check the packets byte by byte. After each test the
 * link is released and the server closed, waiting until no guest remains.
 */
package com.lorvilix.showtrax

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.util.Base64
import android.view.Surface
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.lorvilix.showtrax.stubs.CamaraDePrueba
import com.lorvilix.showtrax.stubs.CodecDePrueba
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

/** The camera phone streaming to the centre, and the centre's decoder; stubs/ stands for camera and codecs. */
@RunWith(RobolectricTestRunner::class)
class CamaraTest {
    @get:Rule val ui = createEmptyComposeRule()
    private lateinit var act: MainActivity

    /**
     * Kept in the companion so timestamps keep rising across tests; each frame adds 50 ms, which
     * is 50,000,000 ns.
     */
    companion object { private var ts = 5_000_000_000L }   // camera timestamps count from boot, across tests

    @After fun fin() { Enlace.soltar(); Servidor.cerrar(); ui.hasta { Servidor.invitados.isEmpty() && !Servidor.abierta } }

    private fun camara(papel: Papel = Papel.CAMARA) {
        Servidor.abrir(ctx(), "Centro"); ui.hasta { Servidor.abierta }
        lanzar(papel).onActivity { act = it }
        Enlace.conectarA("127.0.0.1")
        // Waits until the centre lists this phone under the role's text, so the connection is
        // complete before the test goes on.
        ui.hasta { Servidor.invitados[Enlace.miNombre] == papel.texto }
    }
    /** The camera delivers one frame (36×20 unless told), 50 ms after the last, and the phone is done with it. */
    private fun cuadro(rot: Int = 90, w: Int = 36, h: Int = 20) {
        val c = Cuadro(w, h, rot, ts, 0x50); ts += 50_000_000
        // Waits until the phone has closed the frame, which shows it finished handling it.
        CamaraDePrueba.cuadro(c); ui.hasta { c.cerrado }
    }
    private fun permitir() {
        val pedido = shadowOf(act).lastRequestedPermission
        // The request must be for the camera permission alone. It is granted in the shadow
        // application and the result is delivered to the activity as a user's grant would be.
        assertEquals(Manifest.permission.CAMERA, pedido.requestedPermissions.single())
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        act.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    @Test fun elCentroPrendeYApagaLaCamaraQueNombra() {
        camara()
        permitir()
        ui.hasta { CamaraDePrueba.atados.size == 2 }
        // Once permission is granted, both a Preview and an ImageAnalysis use case are bound.
        assertTrue(CamaraDePrueba.atados.any { it is Preview } && CamaraDePrueba.atados.any { it is ImageAnalysis })
        ui.onNodeWithText("En espera del centro").assertExists()

        Camaras.poner(Enlace.miNombre)
        ui.hasta { Emisor.emitiendo }
        ui.onNodeWithText("EMITIENDO AL CENTRO").assertExists()
        Camaras.quitar(); ui.hasta { !Emisor.emitiendo }
        // Camaras.alternar turns the same camera back on after it was removed.
        Camaras.alternar(); ui.hasta { Emisor.emitiendo }
        val otra = Invitado("otra", "CÁMARA"); otra.espera("hola")
        ui.hasta { Camaras.disponibles().size == 2 }
        Camaras.poner("otra")
        // Choosing another camera guest sends it camaraRemotaOn with its name, and this phone
        // stops sending.
        assertEquals("otra", otra.espera("camaraRemotaOn").getString("quien"))
        ui.hasta { !Emisor.emitiendo }
    }

    @Test fun losCuadrosLleganAlCentroYSeDescifran() {
        camara()
        permitir()
        ui.hasta { CamaraDePrueba.atados.isNotEmpty() }
        // Receptor is given a surface before frames arrive, so the decoder has something to paint
        // on.
        Receptor.ponerSuperficie(Surface(SurfaceTexture(0)))
        Camaras.poner(Enlace.miNombre)
        ui.hasta { Emisor.emitiendo }
        repeat(4) { cuadro() }
        ui.hasta { CodecDePrueba.pintados >= 4 }
        // Frames are 36×20 with rotation 90, so the reported size is swapped to 20×36.
        assertEquals("20×36 · 1200 kbit/s", Emisor.talla)
        pasar(1000)
        ui.hasta { Receptor.diagnostico.startsWith("todo bien") }
        // The proportion follows the rotated size: 20/36, about 0.556.
        assertEquals(20f / 36f, Receptor.proporcion, 0.001f)

        // Llegan trozos pero no sale ningún cuadro: se pide una llave a la cámara.
        Receptor.reiniciar()
        val antes = CodecDePrueba.pintados
        repeat(5) { cuadro() }
        pasar(1000); Thread.sleep(300)
        cuadro()
        // After Receptor.reiniciar, five frames and a second pass without a decoded frame. The
        // next frame is then decoded again.
        ui.hasta { CodecDePrueba.pintados > antes }

        // Lo que manda otro teléfono no entra.
        val otra = Invitado("otra", "CÁMARA"); otra.espera("hola")
        val ahora = CodecDePrueba.pintados
        otra.manda(JSONObject().put("tipo", "video").put("b64", Base64.encodeToString(byteArrayOf(0x56, 0, 0, 0, 0, 2, 0x41, 1), Base64.NO_WRAP)))
        Thread.sleep(300); pasar(10)
        // Video sent by a guest that is not the active camera leaves the painted count unchanged.
        assertEquals(ahora, CodecDePrueba.pintados)
    }

    @Test fun elPaqueteLlevaLaLlaveYLosPedidosDelCentro() {
        lanzar(Papel.CAMARA).onActivity { act = it }
        val centro = CentroDePrueba()
        Enlace.conectarA("127.0.0.1:${centro.puerta.localPort}")
        ui.hasta { Enlace.conectado != null }
        permitir()
        fun llega(tipo: String): JSONObject {
            var m: JSONObject? = null
            // Lines of other types are taken from the queue and dropped while waiting for the
            // wanted one.
            ui.hasta { m = centro.lineas.poll()?.let(::JSONObject)?.takeIf { it.getString("tipo") == tipo }; m != null }
            return m!!
        }
        assertEquals("Trasera", llega("camInfo").getString("puesto"))
        centro.salida!!.println(JSONObject().put("tipo", "camOrden").put("lente", "Frontal").put("calidad", "alta"))
        val info = llega("camInfo")
        // A camOrden naming the front lens and high quality is answered with a new camInfo and
        // updates Emisor's flags.
        assertEquals("Frontal", info.getString("puesto")); assertTrue(info.getBoolean("alta"))
        assertFalse(Emisor.trasera); assertTrue(Emisor.alta)

        centro.salida!!.println(JSONObject().put("tipo", "camaraRemotaOn"))
        ui.hasta { Emisor.emitiendo }
        ui.hasta { CamaraDePrueba.atados.isNotEmpty() }
        cuadro(0); cuadro(0)
        val p = ByteBuffer.wrap(Base64.decode(llega("video").getString("b64"), Base64.DEFAULT))
        fun trozo(largo: Int) = ByteArray(largo).also { p.get(it) }
        assertEquals('V'.code.toByte(), p.get()); assertEquals(1.toByte(), p.get())
        // The first packet starts with 'V' and 1, then two chunks with 16-bit lengths: the 0x67
        // chunk with "36x20", then the 0x68 chunk with "pps".
        assertArrayEquals(byteArrayOf(0x67) + "36x20".toByteArray(), trozo(p.short.toInt()))
        assertArrayEquals(byteArrayOf(0x68) + "pps".toByteArray(), trozo(p.short.toInt()))
        // A 32-bit length then frames a chunk starting 0x65, and nothing follows it.
        assertEquals(0x65.toByte(), trozo(p.int)[0])
        assertFalse(p.hasRemaining())
        val siguiente = ByteBuffer.wrap(Base64.decode(llega("video").getString("b64"), Base64.DEFAULT))
        // In the next packet byte 1 is 0, and its data starts at offset 6, after 'V', that byte
        // and the 4-byte length.
        assertEquals(0.toByte(), siguiente.get(1))
        assertEquals(0x41.toByte(), siguiente.get(6))
        // Cuadros más grandes de lo que el códec acepta: se avisa y no queda ningún códec suelto
        // (el que corría también se suelta).
        val antes = CodecDePrueba.codificadores
        cuadro(0, 1920, 1080); cuadro(0, 1920, 1080)
        ui.hasta { Emisor.problema.startsWith("cámara:") }
        // Frames too large for the codec produce a problem starting "cámara:", and the encoder
        // count drops by one, so the encoder that was running is released as well.
        assertEquals(antes - 1, CodecDePrueba.codificadores)
        centro.cerrar()
    }

    @Test fun elSateliteTambienEsCamara() {
        camara(Papel.SATELITE)
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        // A satellite named in camaraRemotaOn starts sending and binds the camera, and
        // camaraRemotaOff unbinds it again.
        Servidor.difundir(JSONObject().put("tipo", "camaraRemotaOn").put("quien", Enlace.miNombre))
        ui.hasta { Emisor.emitiendo && CamaraDePrueba.atados.isNotEmpty() }
        Servidor.difundir(JSONObject().put("tipo", "camaraRemotaOff"))
        ui.hasta { !Emisor.emitiendo && CamaraDePrueba.atados.isEmpty() }
    }

    @Test fun elReceptorLeeLosTrozos() {
        lanzar(Papel.MONITOR)
        Receptor.ponerSuperficie(Surface(SurfaceTexture(0)))
        fun u16(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())
        // Both helpers are big-endian. u32 sets only the low 16 bits, which is enough for these
        // lengths.
        fun u32(n: Int) = byteArrayOf(0, 0, (n shr 8).toByte(), n.toByte())
        val sps = byteArrayOf(0x67) + "8x4".toByteArray(); val pps = byteArrayOf(0x68, 1)
        val antes = CodecDePrueba.pintados
        // Una llave con SPS y PPS, y una cola cortada: lo de antes de la cola sí entra.
        Receptor.recibir(byteArrayOf(0x56, 1) + u16(sps.size) + sps + u16(2) + pps + u32(2) + byteArrayOf(0x65, 1) + u32(9) + byteArrayOf(0x41))
        ui.hasta { CodecDePrueba.pintados == antes + 1 }
        // The SPS "8x4" sets the proportion to 8/4 = 2.
        ui.hasta { Receptor.proporcion == 2f }
        Receptor.recibir(byteArrayOf(0x48, 0, 0))
        // A packet starting 0x48 gets the high-quality H.265 message.
        ui.hasta { Receptor.diagnostico == "esa cámara manda en ALTA (H.265): ponla en normal" }
        // Un largo que se pasa del trozo: se suelta el descifrador con su mensaje.
        Receptor.recibir(byteArrayOf(0x56, 1, 0, 50, 1))
        ui.hasta { Receptor.diagnostico.startsWith("no pude descifrar") }
    }
}
