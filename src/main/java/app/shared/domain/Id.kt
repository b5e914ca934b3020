package app.shared.domain

import kotlinx.serialization.Serializable

/** A typed identifier; serialised as its plain string value. */
@Serializable
@JvmInline
value class Id(val value: String) {
    /**
     * Returns the raw value, so string templates show the id unwrapped.
     */
    override fun toString(): String = value
}
