package cn.velrovo.musicgo;

/**
 * Configurations used when developing.
 * 
 */
public class DevConfig {
    /**
     * The general log tag used for whom don't care about application granularity.
     */
    public static final String LOG_TAG = "MusicGo";

    /**
     * Log performance
     */
    public static final boolean LOG_PERFORMANCE = false;

    /**
     * Trace
     */
    public static final boolean TRACE = false;
}
