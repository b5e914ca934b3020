package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterCheck(
    val kind: String,
    val command: List<String>,
    val reportDirectories: List<String> = emptyList(),
) {
    /**
     * Each failed require throws IllegalArgumentException, so an instance with invalid fields is
     * never created.
     */
    init {
        require(kind in setOf("RESTORE", "TYPECHECK", "TEST", "BUILD"))
        require(command.isNotEmpty() && command.size <= 80)
        require(command.all { it.isNotBlank() && it.length <= 500 })
        // A TEST check needs at least one report directory, while other kinds may leave the list
        // empty.
        require(kind != "TEST" || reportDirectories.isNotEmpty())
    }
}
