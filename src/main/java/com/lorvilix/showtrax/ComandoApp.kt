/*
 * Root screen that chooses what the phone shows from the Enlace role and connection plus local
 * flags. Role choice comes first, then the home view for roles with llevaElShow, then the on-phone
 * scene, else a header over a role-specific body, with two panels layered on top.
 */
package com.lorvilix.showtrax

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

/** La app de los papeles de ayuda. */
@Composable
fun ComandoApp() {
    var verBitacora by remember { mutableStateOf(false) }
    var aparatos by remember { mutableStateOf(false) }
    // Marca de tiempo que refresca las vistas que dependen del reloj.
    var tic by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so one loop starts on entering composition and is cancelled when it leaves.
    // Each write to tic every second recomposes Mando and Monitor.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000L)
            tic = System.currentTimeMillis()
        }
    }

    // Set by EscenaEnTelefono's callback and cleared by PanelSatelite's, switching a connected
    // satellite between scene and panel.
    var panelSat by remember { mutableStateOf(false) }
    var verPapel by remember { mutableStateOf(false) }
    // El satélite conectado dibuja la escena en el propio teléfono mientras
    // no haya bitácora, panel de satélites ni pantalla externa.
    val escenaAqui = Enlace.papel == Papel.SATELITE && Enlace.conectado != null &&
            !verBitacora && !panelSat && Pantalla.externa == null

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NEGRO),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order sets priority: llevaElShow roles get VistaCasa before escenaAqui is
        // checked.
        if (Enlace.porEscoger) {
            EscogerPapel()
        } else if (Enlace.papel.llevaElShow) {
            VistaCasa { aparatos = true }
        } else if (escenaAqui) {
            EscenaEnTelefono { panelSat = true }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Cabecera(verBitacora, { verPapel = true }, { verBitacora = !verBitacora })

                // weight(1f) gives the body all height left under the header.
                Box(modifier = Modifier.weight(1f)) {
                    // The log wins over any role view, and with no connection Buscador shows
                    // whatever the role. Monitor covers any remaining role.
                    if (verBitacora) Bitacora()
                    else if (Enlace.conectado == null) Buscador()
                    else if (Enlace.papel == Papel.CAMARA) VistaCamara()
                    else if (Enlace.papel == Papel.MANDO) Mando(tic)
                    else if (Enlace.papel == Papel.SATELITE) PanelSatelite { panelSat = false }
                    else Monitor(tic)
                }
            }
        }

        // Paneles superpuestos por encima de la vista principal.
        if (aparatos) PanelAparatos { aparatos = false }
        // Later Box children draw on top. PanelPapel stays hidden while a role is being chosen
        // even if verPapel is still true.
        if (verPapel && !Enlace.porEscoger) PanelPapel { verPapel = false }
    }
}
