package io.realm;

/**
 * Stand-in for Realm's configuration: only the database name, which selects the in-memory store.
 */
public class RealmConfiguration {
    private final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            // Accepts null or empty, unlike Realm, which throws IllegalArgumentException.
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
