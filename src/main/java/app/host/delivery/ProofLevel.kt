/*
 * Defines five serializable proof levels, declared from source-complete through production-proven.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
enum class ProofLevel {
    SOURCE_COMPLETE,
    TEST_PROVEN,
    RUNTIME_PROVEN,
    DEPLOYED,
    PRODUCTION_PROVEN,
}
