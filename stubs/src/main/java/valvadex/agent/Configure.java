/*
 * Reads the properties file named by the valvadex.config system property on the first getInstance
 * and again on each reload. If the property is unset or the file cannot be read, every setting
 * keeps its default.
 */
package valvadex.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;

/**
 * Stand-in for the valvadex agent: its configuration, a properties file named by the system
 * property "valvadex.config". reload() reads the file again and runs the ConfObserver observers.
 */
public class Configure {

    public static final String CONFIG_PROPERTY = "valvadex.config";

    private static Configure instance;

    private volatile Properties properties = new Properties();

    public boolean trace_cpu_step_enabled = true;
    public boolean trace_malloc_step_enabled = true;
    public boolean httpc_status_error_enable = true;
    public boolean httpc_hostport_enabled = false;

    public static synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            instance.load();
        }
        return instance;
    }

    /** Reads the file again, then lets every observer take the new values. */
    public void reload() {
        load();
        ConfObserver.run();
    }

    private void load() {
        Properties loaded = new Properties();
        String path = System.getProperty(CONFIG_PROPERTY);
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                loaded.load(in);
            } catch (IOException e) {
                Logger.println("config", "cannot read " + path + ": " + e);
            }
        }
        properties = loaded;
        trace_cpu_step_enabled = getBoolean("trace_cpu_step_enabled", true);
        trace_malloc_step_enabled = getBoolean("trace_malloc_step_enabled", true);
        httpc_status_error_enable = getBoolean("httpc_status_error_enable", true);
        httpc_hostport_enabled = getBoolean("httpc_hostport_enabled", false);
        ConfTrace.apply(this);
    }

    public String getValue(String key, String def) {
        String value = properties.getProperty(key);
        return value == null ? def : value.trim();
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getValue(key, null);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getValue(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
