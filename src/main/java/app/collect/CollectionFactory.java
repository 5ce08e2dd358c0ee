package app.collect;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Factory methods for creating small unmodifiable maps and sets.
 */
public abstract class CollectionFactory {

    /** Creates a map with three key/value pairs. */
    public static <K, V> Map<K, V> mapOfThree(
            K key0, V value0, K key1, V value1, K key2, V value2) {
        // Duplicate keys collapse, and the later value wins, so the map can hold fewer than three
        // entries. Three is under the 256 limit, so newMap returns an ArrayMap.
        final Map<K, V> map = newMap(3, false);
        map.put(key0, value0);
        map.put(key1, value1);
        map.put(key2, value2);
        return Collections.unmodifiableMap(map);
    }

    /** Creates a map using the given arrays as keys and values. Array order matters. */
    public static <K, V> Map<K, V> mapFromArrays(K[] keys, V[] values) {
        final int elementCount = keys.length;
        // Lengths are checked before the switch, so mismatched empty or one-element arrays are
        // rejected too.
        if (elementCount != values.length) {
            throw new IllegalArgumentException(
                    "Key and values array lengths not equal: "
                            + elementCount
                            + " != "
                            + values.length);
        }
        switch (elementCount) {
            case 0:
                return Collections.emptyMap();
            case 1:
                return Collections.singletonMap(keys[0], values[0]);
            default:
                // Later duplicate keys overwrite earlier ones, so the result can have fewer than
                // elementCount entries.
                final Map<K, V> map = newMap(elementCount, false);
                for (int i = 0; i < keys.length; i++) {
                    map.put(keys[i], values[i]);
                }

                return Collections.unmodifiableMap(map);
        }
    }

    /** Creates a set with three elements. */
    public static <T> Set<T> setOfThree(T e0, T e1, T e2) {
        // Equal elements collapse, so the set can hold fewer than three.
        final Set<T> set = newSet(3, false);
        set.add(e0);
        set.add(e1);
        set.add(e2);

        return Collections.unmodifiableSet(set);
    }

    /** Creates a set with the given elements. */
    public static <T> Set<T> setOfAll(T... elements) {
        final int elementCount = elements.length;
        switch (elementCount) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(elements[0]);
            case 2: {
                final Set<T> set = newSet(2, false);
                set.add(elements[0]);
                set.add(elements[1]);
                return Collections.unmodifiableSet(set);
            }
            case 3:
                // Delegating keeps three-element sets on the same path as setOfThree.
                return setOfThree(elements[0], elements[1], elements[2]);
            case 4: {
                final Set<T> set = newSet(4, false);
                set.add(elements[0]);
                set.add(elements[1]);
                set.add(elements[2]);
                set.add(elements[3]);
                return Collections.unmodifiableSet(set);
            }
            default:
                final Set<T> set = newSet(elementCount, false);
                Collections.addAll(set, elements);
                return Collections.unmodifiableSet(set);
        }
    }

    /** Returns a map of the smallest implementation given the {@code elementCount}. */
    private static <K, V> Map<K, V> newMap(int elementCount, boolean dirtyStyle) {
        final Map<K, V> target;
        // Up to 256 entries use an ArrayMap sized exactly. Above that, load factor 1 avoids early
        // resizing: 300 entries get capacity 512 and threshold 512, so no rehash.
        if (elementCount <= 256) {
            target = new ArrayMap<>(elementCount);
        } else {
            target = new HashMap<>(elementCount, 1f);
        }

        return target;
    }

    /** Returns a set of the smallest implementation given the {@code elementCount}. */
    private static <T> Set<T> newSet(int elementCount, boolean dirtyStyle) {
        final Set<T> target;
        // Every caller here passes false, so the 256 limit and load factor 1 apply. A true flag
        // would lower the limit to 128 and use load factor 0.75.
        if (elementCount <= (dirtyStyle ? 128 : 256)) {
            target = new ArraySet<>(elementCount);
        } else {
            target = new HashSet<>(elementCount, dirtyStyle ? 0.75f : 1f);
        }

        return target;
    }
}
