package com.lorvilix.showtrax

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.BufferedReader
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket

// Helpers shared by the tests: the app as a user starts it, and a bare centre speaking the protocol.

fun ctx(): Context = ApplicationProvider.getApplicationContext()

/** Launches MainActivity as a phone whose saved role is [papel] (null: a new install). */
fun lanzar(papel: Papel?): ActivityScenario<MainActivity> {
    papel?.let { ctx().getSharedPreferences("showtrax", Context.MODE_PRIVATE).edit().putString("papel", it.name).commit() }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Runs the main looper (and the screen) until [cond] holds, for [ms] at most. */
fun ComposeTestRule.hasta(ms: Long = 10_000, cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < fin) { "no pasó a tiempo" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        waitForIdle(); Thread.sleep(20)
    }
    waitForIdle()
}

/** A centre on loopback that hands every line it gets to [lineas] and answers with [responder]. */
class CentroDePrueba(val responder: (String, PrintWriter) -> Unit = { _, _ -> }) {
    val puerta = ServerSocket(0)
    val lineas = java.util.concurrent.LinkedBlockingQueue<String>()
    var salida: PrintWriter? = null
    init {
        Thread {
            runCatching {
                val s: Socket = puerta.accept()
                val w = PrintWriter(s.getOutputStream(), true); salida = w
                val r: BufferedReader = s.getInputStream().bufferedReader()
                while (true) { val l = r.readLine() ?: break; lineas.add(l); responder(l, w) }
            }
        }.apply { isDaemon = true }.start()
    }
    fun cerrar() = puerta.close()
}

/** Lets [ms] of the main looper's clock pass, running what was posted for then. */
fun pasar(ms: Long) = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
    .idleFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

/** The next item of [q], running the main looper while it comes. */
fun <T> ComposeTestRule.sacar(q: java.util.Queue<T>): T { hasta { q.isNotEmpty() }; return q.poll()!! }
