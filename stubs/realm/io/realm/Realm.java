package io.realm;

import com.google.gson.Gson;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Realm database, whose Android library needs a Gradle bytecode transformer and
 * Android-only native code. Objects are kept in memory per configuration name, as copies keyed by
 * their {@link PrimaryKey} field, so they live as long as the process.
 */
public class Realm implements Closeable {
    private static final Map<String, Map<Class<?>, Map<Object, RealmObject>>> STORES = new ConcurrentHashMap<>();
    private static final Gson GSON = new Gson();

    private final Map<Class<?>, Map<Object, RealmObject>> store;

    private Realm(Map<Class<?>, Map<Object, RealmObject>> store) {
        this.store = store;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(STORES.computeIfAbsent(configuration.getName(), name -> new ConcurrentHashMap<>()));
    }

    /**
     * Drops every object stored under the configuration's name.
     */
    public static void deleteRealm(RealmConfiguration configuration) {
        // Removes the store even while instances are open, unlike Realm, which throws
        // IllegalStateException then.
        STORES.remove(configuration.getName());
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(table(type).values(), type);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            transaction.execute(this);
        }
    }

    public void insertOrUpdate(RealmObject object) {
        Field key = primaryKey(object.getClass());
        // No transaction check here, unlike Realm, which throws IllegalStateException when
        // insertOrUpdate is called outside a write transaction.
        table(object.getClass()).put(Objects.requireNonNull(RealmQuery.valueOf(key, object)), copyFromRealm(object));
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        return (E) GSON.fromJson(GSON.toJson(object), object.getClass());
    }

    @Override
    public void close() {
    }

    private Map<Object, RealmObject> table(Class<?> type) {
        return store.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        throw new IllegalArgumentException(type + " has no @PrimaryKey field");
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
