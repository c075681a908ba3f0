package kd.macc.cad.common.utils;

import java.util.Collection;

/**
 * Treats a null collection the same as an empty one.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
