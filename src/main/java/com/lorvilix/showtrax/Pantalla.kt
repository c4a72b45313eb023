package com.lorvilix.showtrax

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * La pantalla EXTERNA (HDMI o proyección): aparece sola cuando hay una
 * pantalla de presentación y el papel es el SATÉLITE. Sin pantalla, nada.
 */
object Pantalla {
    // Observable por la actividad: el nombre del monitor, o null si no hay
    // pantalla externa.
    var externa by mutableStateOf<String?>(null)
        private set

    private var dm: DisplayManager? = null
    private var pres: Presentation? = null
    private var act: MainActivity? = null

    fun arrancar(a: MainActivity) {
        act = a
        val d = a.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        dm = d
        d.registerDisplayListener(object : DisplayManager.DisplayListener {
            // Both additions and removals recheck from scratch. Changes to an existing display are
            // ignored.
            override fun onDisplayAdded(id: Int) = revisar()
            override fun onDisplayRemoved(id: Int) = revisar()
            override fun onDisplayChanged(id: Int) {}
        }, Handler(Looper.getMainLooper()))
        revisar()
    }

    fun revisar() {
        val actividad = act ?: return
        // Only the first presentation display is used.
        val pantalla = dm?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.firstOrNull()
        val debeProyectar = pantalla != null
                && Enlace.papel == Papel.SATELITE
                && !actividad.isFinishing
        // Projects only for the SATELITE role with a live activity. Otherwise any open
        // presentation is closed.
        if (!debeProyectar) { cerrar(); return }
        // Non-null here, since debeProyectar required it. The same display already shown is not
        // recreated.
        if (pres?.display?.displayId == pantalla!!.displayId) return // ya están bien
        cerrar()
        val p = Tele(actividad, pantalla)
        // pres and externa are set only after show succeeds, so a failure leaves nothing recorded
        // as open.
        runCatching { p.show(); pres = p; externa = pantalla.name ?: "pantalla externa" }
            .onFailure { externa = null }
    }

    /** Cierra la pantalla externa, si la hay. */
    fun cerrar() {
        // State is cleared even if dismiss throws.
        runCatching { pres?.dismiss() }
        pres = null
        externa = null
    }

    private class Tele(val a: MainActivity, pantalla: Display) :
        Presentation(a, pantalla) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val vista = ComposeView(context)
            // La Presentation necesita sus propios dueños para poder componer.
            vista.setViewTreeLifecycleOwner(a)
            vista.setViewTreeSavedStateRegistryOwner(a)
            vista.setContent { SateliteScreen() }
            // Los dueños también van en la RAÍZ de la ventana, no solo en el contenido.
            window?.decorView?.let {
                it.setViewTreeLifecycleOwner(a)
                it.setViewTreeSavedStateRegistryOwner(a)
            }
            setContentView(vista)
        }
    }
}
