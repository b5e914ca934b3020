/*
 * A serializable handoff record between two executives, in which only meta is mutable and it
 * starts empty.
 */
package app.host.security

import java.io.Serializable

/**
 * Executive handoff DTO.
 */
class SorenExecutiveHandoffDto(
    @JvmField val handoffId: String,
    @JvmField val fromExecutive: String,
    @JvmField val targetExecutive: String
) : Serializable {
    @JvmField var meta: String = ""
}
