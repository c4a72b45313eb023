/*
 * Hosts the app's only screen: on creation it keeps the display on, starts the shared objects,
 * links their callbacks to this activity and shows one of two Compose screens, chosen by role. The
 * document picker, the web file input and the permission request each keep one pending callback in
 * a field. The matching result handler calls that callback once and then clears it. Shared objects
 * are shut down only when the activity is really finishing.
 */
package com.lorvilix.showtrax

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    /**
     * Only one pick can wait at a time, so a later call replaces the earlier callback.
     */
    private var alEscoger: ((List<Uri>) -> Unit)? = null
    private var cbArchivo: ValueCallback<Array<Uri>>? = null
    private var alPermiso: ((Boolean) -> Unit)? = null

    /**
     * Launchers are created as field initializers so they are registered before the activity
     * starts, as the result API requires.
     */
    private val escogeDocumentos = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> alEscoger?.invoke(uris); alEscoger = null }

    // Para el <input type="file"> de la web.
    private val escogeArchivo = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        cbArchivo?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        cbArchivo = null
    }

    private val pidePermiso = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok -> alPermiso?.invoke(ok); alPermiso = null }

    fun escogerAudio(cb: (List<Uri>) -> Unit) = escoger(arrayOf("audio/*"), cb)

    fun escoger(tipos: Array<String>, cb: (List<Uri>) -> Unit) {
        alEscoger = cb
        try { escogeDocumentos.launch(tipos) }
        catch (t: Throwable) { alEscoger = null }
    }

    fun escogerArchivo(intent: Intent, cb: ValueCallback<Array<Uri>>) {
        // A chooser that is still waiting is answered with null first, so its caller is not left
        // waiting when a new one replaces it.
        cbArchivo?.onReceiveValue(null)
        cbArchivo = cb
        try { escogeArchivo.launch(intent) }
        catch (t: Throwable) { cb.onReceiveValue(null); cbArchivo = null }
    }

    fun pedir(permiso: String, cb: (Boolean) -> Unit) {
        // If the permission is already granted, the callback runs at once with true and no request
        // is launched.
        if (checkSelfPermission(permiso) == PackageManager.PERMISSION_GRANTED) {
            cb(true); return
        }
        alPermiso = cb
        pidePermiso.launch(permiso)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La pantalla no se apaga.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        Enlace.arrancar(this)
        Almacen.arrancar(this)
        Motor.arrancar(this)
        Microfono.arrancar(this)
        // The microphone asks for the record permission through this hook and is switched on only
        // if the permission is granted.
        Microfono.pedirPermiso = {
            pedir(android.Manifest.permission.RECORD_AUDIO) { ok -> if (ok) Microfono.encender() }
        }
        Camaras.avisar = { msg -> Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show() }
        Servidor.alRecibir = { msg, _ -> Casa.ordenDeInvitado(msg) }
        Satelite.arrancar(this)
        Pantalla.arrancar(this)
        // Emisor's screen state is made here, on the main thread: a link thread that touched it
        // first would make it while a screen composes, and that screen could not read it.
        Emisor.emitiendo

        // Solo quien lleva el show abre el servidor.
        if (Enlace.papel.llevaElShow) {
            Servidor.abrir(this, Enlace.miNombre)
        }

        // Atrás no hace nada.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // An enabled callback with an empty body consumes Back, so the gesture never closes
            // the activity.
            override fun handleOnBackPressed() { /* que no haga nada */ }
        })

        setContent {
            if (Enlace.papel.pantallaEnVivo) {
                PantallaVivo()
            } else {
                ComandoApp()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the activity is only recreated, for example on rotation, so
        // shared objects are released only on a real exit.
        if (isFinishing) {
            Enlace.dejarDeBuscar()
            Enlace.soltar()
            Servidor.cerrar()
            Motor.pararTodo(0.0)
            Pantalla.cerrar()
        }
    }
}
