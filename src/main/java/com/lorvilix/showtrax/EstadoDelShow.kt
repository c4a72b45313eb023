package com.lorvilix.showtrax

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

// Lo que el show le dice ahora, tal cual se recibe.
class EstadoDelShow {
    var ahora by mutableStateOf("")
    var proxima by mutableStateOf("")
    var acto by mutableStateOf("")
    var resta by mutableStateOf<Int?>(null)
    var extra by mutableStateOf(0)
    var pausa by mutableStateOf(false)
    var notaAhora by mutableStateOf("")
    var notaProxima by mutableStateOf("")

    var corriendo by mutableStateOf(false)
    var transcurrido by mutableStateOf<Int?>(null)
    var actos by mutableStateOf(0)
    var enColaId by mutableStateOf("")
    var camara by mutableStateOf(false)
    var sonando by mutableStateOf<List<String>>(emptyList())

    // Momento en que llegó este estado, para mover los relojes desde ahí.
    var recibido by mutableStateOf(0L)

    // Aplica un estado recibido, en el hilo principal.
    fun aplicar(d: JSONObject) {
        // Posting to the main looper keeps every Compose state write on the UI thread, and all
        // fields change together in one post.
        Handler(Looper.getMainLooper()).post {
            ahora = d.optString("ahora")
            proxima = d.optString("proxima")
            acto = d.optString("acto")
            // optInt gives 0 for a missing key, so the has/isNull check keeps "no countdown"
            // (null) apart from a real 0.
            resta = if (d.has("resta") && !d.isNull("resta")) d.optInt("resta") else null
            extra = d.optInt("extra")
            pausa = d.optBoolean("pausa")
            notaAhora = d.optString("notaAhora")
            notaProxima = d.optString("notaProxima")
            corriendo = d.optBoolean("corriendo")
            transcurrido = if (d.has("transcurrido") && !d.isNull("transcurrido")) d.optInt("transcurrido") else null
            actos = d.optInt("actos")
            enColaId = d.optString("enColaId")
            camara = d.optBoolean("cam")
            val arr = d.optJSONArray("sonandoIds")
            sonando = if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }
            // The time is stamped when the post runs, not when the JSON arrived, and the live
            // clocks count from here.
            recibido = System.currentTimeMillis()
        }
    }

    // Datos frescos: llegaron hace menos de 6 s.
    fun alDia(): Boolean = recibido > 0L && System.currentTimeMillis() - recibido < 6000L

    // Queda del acto, vivo: se le resta lo que ha pasado desde que llegó.
    fun restaViva(ahoraMs: Long): Int? =
        resta?.let { it - ((ahoraMs - recibido) / 1000).toInt() }

    // Tiempo de show (sin resta): sube con lo que ha pasado desde que llegó.
    fun subiendoVivo(ahoraMs: Long): Int? {
        // The countdown wins, so the rising show time appears only when there is no resta.
        if (resta != null) return null
        val t = transcurrido ?: return null
        val viva = ((ahoraMs - recibido) / 1000).toInt()
        return t + viva
    }

    // Texto del reloj: cuenta atrás, tiempo del show o "--:--".
    fun textoReloj(ahoraMs: Long): String {
        restaViva(ahoraMs)?.let { s ->
            val a = abs(s)
            val signo = if (s < 0) "-" else ""
            // Locale.US keeps ASCII digits. For example, -75 gives "-1:15".
            return "%s%d:%02d".format(Locale.US, signo, a / 60, a % 60)
        }
        subiendoVivo(ahoraMs)?.let { s ->
            return "%d:%02d".format(Locale.US, s / 60, s % 60)
        }
        return "--:--"
    }
    fun etiquetaReloj(ahoraMs: Long): String = when {
        // An empty act name falls back to the fixed label.
        resta != null -> acto.ifEmpty { "QUEDA DEL ACTO" }.uppercase()
        subiendoVivo(ahoraMs) != null -> "TIEMPO DEL SHOW"
        else -> ""
    }
}
