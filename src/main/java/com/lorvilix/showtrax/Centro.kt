package com.lorvilix.showtrax

/** Un servidor conocido: nombre, host y puerto. */
data class Centro(val nombre: String, val host: String, val puerto: Int)
