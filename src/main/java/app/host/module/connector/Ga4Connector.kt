package app.host.module.connector

// Maps every element, or returns null as soon as one maps to null.
private inline fun <T, R> Iterable<T>.mapOrNull(transform: (T) -> R?): List<R>? {
    // Returns null, not a partial list, on the first null mapping; an empty input gives an empty
    // list.
    val result = mutableListOf<R>()
    for (item in this) {
        val mapped = transform(item) ?: return null
        result.add(mapped)
    }
    return result
}
