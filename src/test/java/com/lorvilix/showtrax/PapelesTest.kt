/*
 * Robolectric UI tests of how a phone's role is chosen, saved and changed. Each test starts
 * MainActivity through lanzar, which may first write a role to the "showtrax" preferences. Each
 * then checks Enlace.papel and Enlace.porEscoger against the Compose screen. The first test goes
 * from the role catalogue of a new install, through a restart, to a live change from the header.
 * The second shows that a saved CENTRO role is dropped in favour of MONITOR and the catalogue.
 */
package com.lorvilix.showtrax

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PapelesTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun unAparatoNuevoEscogeSuPapelYLoGuarda() {
        val app = lanzar(null)
        assertTrue(Enlace.porEscoger)
        assertEquals(Papel.MONITOR, Enlace.papel)
        // On a new install these three cards are shown but disabled, while MANDO below can be
        // tapped.
        ui.onNodeWithText("AUTÓNOMO").assertIsNotEnabled()
        ui.onNodeWithText("CENTRO").assertIsNotEnabled()
        ui.onNodeWithText("APUNTE").assertIsNotEnabled()
        ui.onNodeWithText("MANDO").assertIsEnabled().performScrollTo().performClick()
        assertEquals(Papel.MANDO, Enlace.papel)
        assertFalse(Enlace.porEscoger)
        // The role is stored as the enum name under key "papel", the same form lanzar writes, so
        // recreate reads it back.
        assertEquals("MANDO", ctx().getSharedPreferences("showtrax", Context.MODE_PRIVATE).getString("papel", null))
        ui.onNodeWithText("Sin centro").assertExists()

        // Al volver a abrir la app el papel sigue.
        app.recreate()
        assertEquals(Papel.MANDO, Enlace.papel)
        assertFalse(Enlace.porEscoger)

        // El papel de la cabecera abre las tarjetas y cambia el papel en vivo.
        ui.onNodeWithText("MANDO").performClick()
        ui.onNodeWithText("Papel de este aparato").assertExists()
        ui.onNodeWithText("CENTRO").performClick()
        // Tapping the disabled CENTRO card leaves the role unchanged, while the enabled CÁMARA
        // card switches it at once.
        assertEquals(Papel.MANDO, Enlace.papel)
        ui.onNodeWithText("CÁMARA").performScrollTo().performClick()
        assertEquals(Papel.CAMARA, Enlace.papel)
        ui.onNodeWithText("Cerrar").performClick()
        ui.onNodeWithText("Papel de este aparato").assertDoesNotExist()
        ui.onNodeWithText("CÁMARA").assertExists()
    }

    @Test fun unPapelGuardadoQueNoEstaDisponibleVuelveAlCatalogo() {
        lanzar(Papel.CENTRO)
        assertEquals(Papel.MONITOR, Enlace.papel)
        assertTrue(Enlace.porEscoger)
        ui.onNodeWithText("¿Qué hace este aparato?").assertExists()
    }
}
