/*
 * Holds the OpenSearch tracing switches as static fields, filled from Configure when the class
 * initializes and filled again each time ConfObserver runs the callback registered under the
 * plugin title, so readers always see the latest values.
 */
package valvadex.opensearch;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

    /**
     * Also serves as the key for the ConfObserver registration below.
     */
    public static String weaving_plugin_title = "weaving@opensearch";

    public static boolean trace_opensearch_enabled = true;
    public static boolean trace_opensearch_step_method_enabled = true;
    public static boolean trace_opensearch_step_message_enabled = false;
    public static boolean trace_opensearch_step_message_beautify_enabled = true;
    public static boolean trace_opensearch_query_enabled = false;
    public static int trace_opensearch_query_max_size = 1024;


    static {
        // Loads the settings once here, because the observer fires only on later configuration
        // changes.
        WeaveConf.config();
        ConfObserver.add(WeaveConf.weaving_plugin_title, new Runnable() {
            @Override
            public void run() {
            WeaveConf.config();
            }
        });
    }

    /**
     * Each fallback matches its field initializer, so an absent key keeps the default, for example
     * 1024 for the query size.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();
        WeaveConf.trace_opensearch_enabled = conf.getBoolean("trace_opensearch_enabled", true);
        WeaveConf.trace_opensearch_step_method_enabled = conf.getBoolean("trace_opensearch_step_method_enabled", true);
        WeaveConf.trace_opensearch_step_message_enabled = conf.getBoolean("trace_opensearch_step_message_enabled", false);
        WeaveConf.trace_opensearch_step_message_beautify_enabled = conf.getBoolean("trace_opensearch_step_message_beautify_enabled", true);
        WeaveConf.trace_opensearch_query_enabled = conf.getBoolean("trace_opensearch_query_enabled", false);
        WeaveConf.trace_opensearch_query_max_size = conf.getInt("trace_opensearch_query_max_size", 1024);
    }

}
