package app.opex2;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

/**
 * A convenience class to represent name-value pairs.
 */
public final class StringMapPair implements Serializable {
    /**
     * The name
     */
    public final String key;
    /**
     * The value
     */
    public final HashMap map;

    /**
     * Constructor for a Pair.
     *
     * @param key  the name
     * @param map the value
     */
    public StringMapPair(String key, HashMap map) {
        this.key = key;
        this.map = map;
    }

    /**
     * Checks the two objects for equality by delegating to their respective
     * {@link Object#equals(Object)} methods.
     *
     * @param o the {@link StringMapPair} to which this one is to be checked for equality
     * @return true if the underlying objects of the Pair are both considered
     * equals()
     */
    @Override
    public boolean equals(Object o) {
        // Matches only StringMapPair instances, comparing key with key and map with map.
        if (!(o instanceof StringMapPair)) {
            return false;
        }
        StringMapPair p = (StringMapPair) o;
        return Objects.equals(p.key, key) && Objects.equals(p.map, map);
    }

    /**
     * Compute a hash code using the hash codes of the underlying objects
     *
     * @return a hashcode of the Pair
     */
    @Override
    public int hashCode() {
        // key may be null, but map is dereferenced here, so it must be non-null.
        return (key == null ? 0 : key.hashCode()) ^ (map.hashCode());
    }

    /**
     * Returns the string representation of the Pair.
     *
     * @return the Pair as a String
     */
    @Override
    @NonNull
    public String toString() {
        // For example, key "a" and map {x=1} print "Pair{a {x=1}}".
        return "Pair{" + key + " " + map + "}";
    }
}
