/*
 * Holds a public raw HashMap field with no initial value; it stays null until its holder assigns
 * it.
 */
package app.map;

import java.util.HashMap;

/** A shared map, set by its holder. */
public class CacheMap {
    public HashMap map;
}
