/*
 * Keeps one process-wide configuration in a static field: initialize replaces it, and instance()
 * returns it, null until initialize is first called. ChromaMinerService and VTensorFlow read the
 * server base URL through instance(), so initialize must come before any download.
 */
package com.welnemex;

import android.content.Context;

/**
 * The SDK's settings, set once by the app with {@code Variable.initialize(new Variable.Configuration(context, serverUrl))}.
 */
public class Variable {
    private static Variable instance;

    private final Configuration configuration;

    private Variable(Configuration configuration) {
        this.configuration = configuration;
    }

    public static void initialize(Configuration configuration) {
        // Each call replaces the previous instance outright.
        instance = new Variable(configuration);
    }

    public static Variable instance() {
        return instance;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public static class Configuration {
        private final Context applicationContext;
        private final String serverUrl;

        /**
         * @param serverUrl the ChromaMiner server's base URL, ending in "/"
         */
        public Configuration(Context context, String serverUrl) {
            // Keeps the application context rather than the one passed, so passing an Activity
            // does not keep it reachable here.
            this.applicationContext = context.getApplicationContext();
            this.serverUrl = serverUrl;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }
}
