/*
 * A builder holding one enabled flag, whose setter returns the builder so that calls can be
 * chained.
 */
package base.core.utils;

public class AppConfig {

    public static class ConfigBuilder {

        private boolean enabled;

        public ConfigBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
