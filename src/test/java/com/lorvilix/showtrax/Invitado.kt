package com.lorvilix.showtrax

import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.PrintWriter
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue

/** A guest phone speaking to the centre's Servidor over a plain socket. */
class Invitado(nombre: String, papel: String) {
    private val s = Socket("127.0.0.1", Servidor.PUERTO)
    private val w = PrintWriter(s.getOutputStream(), true)
    val llega = LinkedBlockingQueue<JSONObject>()
    /** The centre closed this guest's line. */
    @Volatile var fuera = false
    init {
        Thread { runCatching { s.getInputStream().bufferedReader().forEachLine { llega.add(JSONObject(it)) } }; fuera = true }
            .apply { isDaemon = true }.start()
        manda(JSONObject().put("tipo", "hola").put("nombre", nombre).put("papel", papel))
    }
    fun manda(m: JSONObject) = w.println(m)
    fun cerrar() = s.close()
    /** The next message of type [tipo] that reaches this guest, skipping others. */
    fun espera(tipo: String): JSONObject {
        val fin = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < fin) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()   // what the centre posts to its main thread
            val m = llega.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS) ?: continue
            if (m.optString("tipo") == tipo) return m
        }
        error("no llegó $tipo")
    }
}

/** Robolectric's WebView keeps only the last script: this one keeps them all, for the page's side. */
@Implements(WebView::class)
class WebQueApunta : ShadowWebView() {
    companion object {
        val guiones = java.util.concurrent.CopyOnWriteArrayList<String>()
        /** The arguments that the page's function [f] got, in order. */
        fun llamadas(f: String) = guiones.filter { it.startsWith("window.$f && ") }.map { it.substringAfter("window.$f(").dropLast(1) }
    }
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { guiones.add(script); super.evaluateJavascript(script, callback) }
}
