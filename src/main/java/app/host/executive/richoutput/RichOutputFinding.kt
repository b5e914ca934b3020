package app.host.executive.richoutput

import kotlinx.serialization.Serializable

/** A finding identified by [code], with a human-readable [detail]. */
@Serializable
data class RichOutputFinding(val code: String, val detail: String)
