/*
 * Checks CollectionFactory's map and set builders: repeated keys and elements collapse with the
 * later value kept, key and value arrays of unequal length are refused, and maps above 256 entries
 * switch to another backing map, seen through iteration order.
 */
package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CollectionFactoryTest {

    @Test
    public void duplicateKeysAndElementsCollapseAndTheLaterValueWins() {
        Map<String, Integer> map = CollectionFactory.mapOfThree("a", 1, "b", 2, "a", 3);
        assertEquals(2, map.size());
        assertEquals(Integer.valueOf(3), map.get("a"));

        Map<String, Integer> fromArrays =
                CollectionFactory.mapFromArrays(new String[] {"x", "y", "x"}, new Integer[] {1, 2, 3});
        assertEquals(2, fromArrays.size());
        assertEquals(Integer.valueOf(3), fromArrays.get("x"));

        Set<String> set = CollectionFactory.setOfAll("a", "b", "a", "c", "b");
        assertEquals(Set.of("a", "b", "c"), set);
        assertEquals(1, CollectionFactory.setOfThree("a", "a", "a").size());
    }

    @Test
    public void mismatchedKeyAndValueArraysThrowEvenWhenShort() {
        // An empty key array paired with one value must still throw, not yield an empty map.
        assertThrows(IllegalArgumentException.class,
                () -> CollectionFactory.mapFromArrays(new String[0], new Integer[] {1}));
        assertThrows(IllegalArgumentException.class,
                () -> CollectionFactory.mapFromArrays(new String[] {"a", "b"}, new Integer[] {1}));
    }

    @Test
    public void moreThan256EntriesTakeTheHashMap() {
        // An ArrayMap iterates by ascending hash code, so a negative key comes first; a HashMap of
        // capacity 512 puts -1000 in bucket 487, after the keys 0 to 299.
        assertEquals(Integer.valueOf(-1000), firstKey(256));
        assertEquals(Integer.valueOf(0), firstKey(301));
    }

    /**
     * Builds count keys, -1000 first and then 0 to count - 2, each its own value; firstKey(256)
     * makes 256 entries and firstKey(301) makes 301.
     */
    private static Integer firstKey(int count) {
        Integer[] keys = new Integer[count];
        keys[0] = -1000;
        for (int i = 1; i < count; i++) {
            keys[i] = i - 1;
        }
        return CollectionFactory.mapFromArrays(keys, keys).keySet().iterator().next();
    }
}
