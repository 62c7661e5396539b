/*
 * Builds a read-only integer code map in which 1 and 2 map to themselves and 3 maps to 4.
 */
package app.opex.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ResultCodes {
   public static final Map CODE_MAP;

   static {
      HashMap map = new HashMap();
      Integer one = 1;
      Integer two = 2;
      map.put(one, one);
      map.put(two, two);
      map.put(3, 4);
      CODE_MAP = Collections.unmodifiableMap(map);
   }
}
