/*
 * Three outcomes of a pairing token use, visible only within this module.
 */
package app.host.remote

internal enum class PairingTokenUse { Accepted, Idempotent, Rejected }
