package com.lorvilix.showtrax

/** Dirección base de los recursos de ShowTrax. */
const val SHOW_TRAX_URL = "https://cdn.example/ShowTrax/"
