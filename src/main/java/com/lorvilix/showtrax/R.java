package com.lorvilix.showtrax;

/**
 * Clase de recursos de ShowTrax.
 */
public final class R {

    // Constructor privado para evitar la instancia
    private R() {}

    /**
     * Recursos de estilo.
     */
    public static final class style {
        // Tema principal de la aplicación
        public static int Tema_ShowTrax = 2131558593;

        private style() {}
    }

    /**
     * Recursos de colores.
     */
    public static final class color {
        // Color de fondo del ícono
        public static int fondo_icono = 2130968624;

        private color() {}
    }

    /**
     * Recursos de imágenes (mipmap).
     */
    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        public static int ic_launcher_round = 2131427330;

        private mipmap() {}
    }

    /**
     * Recursos XML.
     */
    public static final class xml {
        public static int archivos = 2131689472;

        private xml() {}
    }
}
