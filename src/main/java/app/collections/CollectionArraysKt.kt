/*
 * Copies a collection's elements into an array in iteration order, following the
 * java.util.Collection toArray contracts. Both functions treat size only as a first guess: they
 * keep pulling from the iterator, growing the array by about half when it is full and trimming it
 * when the iterator ends early.
 */
package app.collections

import java.lang.reflect.Array as ReflectArray

/**
 * Shared zero-length result for every empty collection; having no slots, it cannot be altered by a
 * caller.
 */
private val EMPTY = arrayOfNulls<Any>(0)

public fun Collection<*>.collectionToArray(): Array<Any?> {
    val size = size
    if (size == 0) return EMPTY
    val iterator = iterator()
    if (!iterator.hasNext()) return EMPTY
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        // Example: size 4 with a fifth element pending gives newSize = (4*3+1) ushr 1 = 6; after
        // the fifth element, copyOf(i) below trims to 5 slots.
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // Grow by about half; on overflow fall back to the largest allowed size
            val newSize = (i * 3 + 1) ushr 1
            // If that arithmetic wraps so newSize is not above i, the cap 2147483645 is used; only
            // an array already at the cap throws.
            val newArraySize = if (newSize <= i) {
                if (i >= 2147483645) throw OutOfMemoryError()
                2147483645
            } else {
                newSize
            }
            result = result.copyOf(newArraySize)
        } else if (!iterator.hasNext()) {
            // The iterator ended before size was reached; trimming removes the trailing nulls.
            return result.copyOf(i)
        }
    }
}

/**
 * Fills array when the collection fits in it, otherwise a new array of the same component type.
 */
public fun <T> Collection<T>.collectionToTypedArray(array: Array<T?>): Array<T?> {
    val size = size
    var result = array
    if (size == 0) {
        // With an empty collection, the first slot is nulled to mark where the contents end.
        if (result.size > 0) result[0] = null
    } else {
        val iterator = iterator()
        if (iterator.hasNext()) {
            result = when {
                size <= result.size -> {
                    result
                }
                else -> {
                    // Example: size 3 and a zero-length String array give a new String array of
                    // length 3; reflection keeps the runtime element type.
                    ReflectArray.newInstance(result.javaClass.componentType, size) as Array<T?>
                }
            }
            var i = 0
            while (true) {
                result[i++] = iterator.next()
                if (i >= result.size) {
                    if (!iterator.hasNext()) return result
                    // Grow by about half; on overflow fall back to the largest allowed size
                    val newSize = (i * 3 + 1) ushr 1
                    val newArraySize = if (newSize <= i) {
                        if (i >= 2147483645) throw OutOfMemoryError()
                        2147483645
                    } else {
                        newSize
                    }
                    result = result.copyOf(newArraySize)
                } else if (!iterator.hasNext()) {
                    // Here i is below result.size, so slot i exists; the caller's array is
                    // returned as is, while an array made here is trimmed to i.
                    return if (result === array) {
                        result[i] = null // null-terminate
                        array
                    } else {
                        result.copyOf(i) as Array<T?>
                    }
                }
            }
        } else {
            if (result.size > 0) result[0] = null
        }
    }
    return result
}
