// Stand-in for the ragdollcorpses mod's ServerConfig: only SPEC (loaded or not) and the entity blacklist, kept in memory.
package dev.ragdollcorpses.config;

import java.util.ArrayList;
import java.util.List;

public class ServerConfig {
    public static final Spec SPEC = new Spec();
    public static final ListValue ENTITY_BLACKLIST = new ListValue(new ArrayList<>());

    public static class Spec {
        private boolean loaded;

        public boolean isLoaded() {
            return loaded;
        }

        public void load() {
            loaded = true;
        }
    }

    public static class ListValue {
        private List<? extends String> value;

        public ListValue(List<? extends String> value) {
            this.value = value;
        }

        public List<? extends String> get() {
            return value;
        }

        @SuppressWarnings("unchecked")
        public void set(Object value) {
            this.value = new ArrayList<>((List<? extends String>) value);
        }
    }
}
