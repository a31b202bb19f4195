package com.norvolia.app;

/**
 * Constantes de build de la aplicacion.
 *
 * <p>BuildConfig.DEBUG es true en debug y false en release.</p>
 */
public final class BuildConfig {

    /** ID de la aplicacion */
    public static final String APPLICATION_ID = "com.norvolia.app";

    /** Tipo de build (debug o release) */
    public static final String BUILD_TYPE = "release";

    /** Indica si es un build de debug */
    public static final boolean DEBUG = false;

    /** Version de la aplicacion (nombre legible) */
    public static final String VERSION_NAME = "1.0.0";

    /** Version interna (codigo numerico) */
    public static final int VERSION_CODE = 20;

    // --- Constantes propias del proyecto ---

    /** URL del sitio web */
    public static final String SITE_URL = "https://game-portal.example";
}
