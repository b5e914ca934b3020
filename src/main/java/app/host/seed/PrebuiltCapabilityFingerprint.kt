/*
 * Groups a capability's key, name, write flag and description as one comparable value.
 */
package app.host.seed

internal data class PrebuiltCapabilityFingerprint(
    val key: String,
    val name: String,
    val write: Boolean,
    val description: String,
)
