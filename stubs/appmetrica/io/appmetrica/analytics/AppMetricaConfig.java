// Stand-in for AppMetrica's SDK (analytics service): the served SDK rejects the key the app gives,
// so this plain replacement holds only the members the app calls. See AppMetrica.java.
package io.appmetrica.analytics;

public final class AppMetricaConfig {
    final String apiKey;
    final int sessionTimeout;
    final boolean logs;

    private AppMetricaConfig(Builder b) {
        apiKey = b.apiKey;
        sessionTimeout = b.sessionTimeout;
        logs = b.logs;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;
        private int sessionTimeout;
        private boolean logs;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withSessionTimeout(int seconds) {
            sessionTimeout = seconds;
            return this;
        }

        public Builder withLogs() {
            logs = true;
            return this;
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig(this);
        }
    }
}
