/*
 * Checks the clock text and label of EstadoDelShow against given "now" times, with every state
 * received at t0 = 1,000,000 ms. The countdown takes whole elapsed seconds off resta and carries
 * on past zero, show time counts up from transcurrido, and resta wins when both are set.
 */
package com.lorvilix.showtrax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The clock texts that Monitor and Mando show. */
class EstadoDelShowTest {
    private val t0 = 1_000_000L

    private fun estado(resta: Int? = null, transcurrido: Int? = null, acto: String = "") = EstadoDelShow().also {
        it.resta = resta; it.transcurrido = transcurrido; it.acto = acto; it.recibido = t0
    }

    @Test fun laCuentaAtrasBajaConElTiempoYPasaDeCero() {
        val e = estado(resta = 75, acto = "Acto 2")
        assertEquals("1:15", e.textoReloj(t0))
        // 2.5 s after t0 the text is 1:13, not 1:12: 75 minus 2 whole seconds.
        assertEquals("1:13", e.textoReloj(t0 + 2_500))
        // 80 s after t0: 75 - 80 = -5, shown as -0:05.
        assertEquals("-0:05", e.textoReloj(t0 + 80_000))
        assertEquals("ACTO 2", e.etiquetaReloj(t0))
        assertEquals("QUEDA DEL ACTO", estado(resta = 10).etiquetaReloj(t0))
    }

    @Test fun sinRestaSubeElTiempoDelShowYSinNadaNoHayReloj() {
        val e = estado(transcurrido = 59)
        // 59 + 2 = 61, shown as 1:01.
        assertEquals("1:01", e.textoReloj(t0 + 2_000))
        assertEquals("TIEMPO DEL SHOW", e.etiquetaReloj(t0))
        // La cuenta atrás manda sobre el tiempo del show.
        assertNull(estado(resta = 5, transcurrido = 59).subiendoVivo(t0))
        assertEquals("--:--", estado().textoReloj(t0))
        assertEquals("", estado().etiquetaReloj(t0))
        assertFalse(EstadoDelShow().alDia())
    }
}
