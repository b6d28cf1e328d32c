/*
 * asList returns a fixed-size list backed by the given array.
 */
package me.oblario.dango.shadow.kotlin.collections;

import java.util.Arrays;
import java.util.List;

class ArraysUtilJVM {

    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
