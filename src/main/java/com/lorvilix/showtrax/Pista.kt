/*
 * Immutable value holding an id, a name, three flags and a number.
 */
package com.lorvilix.showtrax

data class Pista(val id: String, val nombre: String, val esNota: Boolean, val falta: Boolean, val enGo: Boolean, val num: Int)
