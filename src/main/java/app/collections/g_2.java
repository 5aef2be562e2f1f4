package app.collections;

/**
 * Marker parameter type of the default-argument constructors, as Kotlin's DefaultConstructorMarker;
 * only ever given null.
 */
public final class g_2 {

    private g_2() {
    }
}
