package com.lorvilix.showtrax

import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Las CÁMARAS REMOTAS: teléfonos enlazados como CÁMARA o SATÉLITE
 * cuya imagen se muestra en este equipo. Se toma UNA por su nombre.
 */
object Camaras {
    /** Gancho global para mostrar avisos al usuario. */
    var avisar: ((String) -> Unit)? = null

    /** ¿se está mostrando la imagen de una cámara remota? */
    var enPantalla by mutableStateOf(false); private set

    /** La cámara tomada (nombre del invitado); null si ninguna. */
    var activa by mutableStateOf<String?>(null); private set

    /** Nombres de los teléfonos que ofrecen CÁMARA o SATÉLITE. */
    fun disponibles(): List<String> =
        Servidor.invitados.filter { it.value == Papel.CAMARA.texto || it.value == Papel.SATELITE.texto }
            .keys.sorted()

    fun alternar() = if (enPantalla) quitar() else poner()

    /** Toma la cámara indicada o, si no se indica, la ya tomada si
     *  SIGUE disponible; si no, la primera disponible, o ninguna. */
    fun poner(quien: String? = null) {
        val todas = disponibles()
        // A name passed in is used even if it is not in disponibles().
        val q = quien
            ?: activa?.takeIf { it in todas }
            ?: todas.firstOrNull()
        if (q == null) {
            avisar?.invoke("No hay ningún teléfono de CÁMARA enlazado"); return
        }
        activa = q
        Receptor.reiniciar()
        Servidor.difundir(JSONObject().put("tipo", "camaraRemotaOn").put("quien", q))
        enPantalla = true
    }

    fun quitar() {
        // activa is kept, so a later poner() without a name returns to the same camera if it is
        // still linked.
        Servidor.difundir(JSONObject().put("tipo", "camaraRemotaOff"))
        enPantalla = false
    }

    /** Un fotograma llegado por el servidor en Base64: lo pasa al
     *  Receptor SOLO si viene de la cámara tomada y mientras está en
     *  pantalla. */
    fun llegaVideo(b64: String, de: String) {
        // Frames from any other sender, or while hidden, are dropped. Malformed Base64 is ignored.
        if (!enPantalla || de != activa) return
        val datos = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return
        Receptor.recibir(datos)
    }

    /** Reenvía el mensaje tal cual a los invitados mientras la cámara
     *  está en pantalla. */
    fun aLaCamara(m: JSONObject) { if (enPantalla) Servidor.difundir(m) }
}
