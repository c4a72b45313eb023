package com.lorvilix.showtrax

/** Los papeles que puede tomar un aparato. */
enum class Papel(val texto: String, val explicacion: String, val listo: Boolean) {
    SOLO("SOLO", "Este aparato corre el show él solo.", true),
    CENTRO("CENTRO", "Manda: música, reloj, tags y pad. Les da las órdenes a los demás.", true),
    SATELITE("SATÉLITE", "Obedece al centro. Pantalla, video o cámara.", true),
    CAMARA("CÁMARA", "Solo cámara. No carga el show ni nada más: todo el aparato va a la imagen.", true),
    MONITOR("MONITOR", "Solo mira: el reloj, qué suena, qué viene y tus notas. No dispara nada.", true),
    APUNTE("APUNTE", "El de atrás: escribe recados que salen en los monitores. No dispara nada del show.", false),
    MANDO("MANDO", "Control remoto con pantalla: ve el acto, lo que sigue y la chuleta, y dispara.", true),
    PLAYER("PLAYER", "Toca la música junto a la consola. El centro se queda contigo y le manda las órdenes por wifi.", false);

    val llevaElShow: Boolean get() = this == Papel.SOLO || this == Papel.CENTRO
    /**
     * SOLO is shown as "AUTÓNOMO". Every other role uses its texto.
     */
    val nombre: String get() = if (this == Papel.SOLO) "AUTÓNOMO" else texto
    /** Los papeles que cargan el show solo van en la versión completa. */
    val soloEnLaCompleta: Boolean get() = llevaElShow
    /** ¿Se puede escoger como papel en este aparato? */
    val disponible: Boolean get() = listo && !soloEnLaCompleta
    /** ¿Se dibuja fuera de ComandoApp, en vivo? Ninguno: ComandoApp tiene una rama para cada papel. */
    val pantallaEnVivo: Boolean get() = false
}
