// Stand-in for Forge's ForgeConfigSpec (host type): a mod's config values.
package net.minecraftforge.common;

import java.util.function.Supplier;

public class ForgeConfigSpec {
    public static class ConfigValue<T> implements Supplier<T> {
        private volatile T value;

        public ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
