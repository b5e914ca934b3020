/*
 * Holds six integer counts in one record that kotlinx.serialization can encode and decode.
 */
package app.host

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsCounts(
    val providers: Int,
    val enabledProviders: Int,
    val models: Int,
    val agents: Int,
    val conversations: Int,
    val skills: Int,
)
