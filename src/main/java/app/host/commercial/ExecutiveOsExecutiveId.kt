/*
 * Six serializable executive identifiers, encoded by constant name, so renaming one breaks
 * previously serialized data.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveOsExecutiveId {
    ARIA,
    EZRA,
    JUNO,
    RHYS,
    CALDER,
    COLTER,
}
