package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for Realm's query: filters the stored objects of one class by field values.
 */
public class RealmQuery<E extends RealmObject> {
    private final List<E> results = new ArrayList<>();
    private final Class<E> type;

    RealmQuery(Collection<RealmObject> objects, Class<E> type) {
        for (RealmObject object : objects) results.add(type.cast(object));
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        try {
            Field field = type.getDeclaredField(fieldName);
            results.removeIf(object -> !Objects.equals(valueOf(field, object), value));
            return this;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @return the stored object itself, or null when none matches
     */
    public E findFirst() {
        // Returns the stored instance, so changing it alters the store without a transaction,
        // unlike Realm, whose managed objects throw when changed outside one.
        return results.isEmpty() ? null : results.get(0);
    }

    static Object valueOf(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
