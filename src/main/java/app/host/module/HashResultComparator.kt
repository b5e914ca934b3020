package app.host.module

/** Orders map entries by their string key. */
internal class HashResultComparator<T> : Comparator<T> {
    /**
     * Throws ClassCastException unless both items are map entries with String keys.
     */
    override fun compare(a: T, b: T): Int {
        val ae = a as Map.Entry<*, *>
        val be = b as Map.Entry<*, *>
        return compareValues(ae.key as String, be.key as String)
    }
}
