/*
 * Declares four mode constants that carry no data or behaviour.
 */
package com.lorvilix.showtrax

enum class Modo { BASE, VIDEO, CAMARA, NEGRO }
