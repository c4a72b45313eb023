/*
 * Robolectric test of the centre's WebView falling back to a built-in seed page when the show's
 * page does not come. ui.centro starts MainActivity as centre and waits for Servidor and Casa.web.
 * The test then advances the looper clock past a load deadline and passes errors straight to the
 * WebViewClient. It reads the WebView shadow to see what was loaded. pedido builds a request for
 * the show's URL that differs only in whether it is the main frame.
 */
package com.lorvilix.showtrax

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The show's page can't be had here: the WebView falls back to the seed page. */
@RunWith(RobolectricTestRunner::class)
class SemillaTest {
    @get:Rule val ui = createEmptyComposeRule()

    private fun pedido(principal: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://pagina.example/stx/")
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun laSemillaEntraSiLaPaginaNoCargaOFalla() {
        ui.centro()
        val web = shadowOf(Casa.web)
        assertEquals("https://pagina.example/stx/", web.lastLoadedUrl)
        // At 9 s no seed has been loaded. The extra 1.1 s brings it, so the deadline falls between
        // 9 and 10.1 s of looper time.
        pasar(9_000)
        assertNull(web.lastLoadDataWithBaseURL)
        pasar(1_100)
        val semilla = web.lastLoadDataWithBaseURL
        // The seed keeps the show's URL as its base.
        assertEquals("https://pagina.example/stx/", semilla.baseUrl)
        assertTrue(semilla.data.contains("No se pudo cargar la página del show"))

        // Más tarde la página falla otra vez: solo la principal trae la semilla.
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sin red"
        }
        Casa.cargoBien = false
        web.webViewClient.onReceivedError(Casa.web!!, pedido(false), error)
        // An error on a subresource leaves the very same seed object in place.
        assertSame(semilla, web.lastLoadDataWithBaseURL)
        web.webViewClient.onReceivedError(Casa.web!!, pedido(true), error)
        // An error on the main frame loads a fresh seed, again based on the show's URL.
        assertNotSame(semilla, web.lastLoadDataWithBaseURL)
        assertEquals("https://pagina.example/stx/", web.lastLoadDataWithBaseURL.baseUrl)
    }
}
