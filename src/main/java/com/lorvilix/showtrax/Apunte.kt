/*
 * Immutable value with field-based equality, holding a hora string, a nullable sale flag and
 * texto.
 */
package com.lorvilix.showtrax

/**
 * sale is Boolean?, so null is a third state beside true and false.
 */
data class Apunte(val hora: String, val sale: Boolean?, val texto: String)
