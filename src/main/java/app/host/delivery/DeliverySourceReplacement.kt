/*
 * Serializable pair of before and after strings, usable with kotlinx.serialization encoders.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable data class DeliverySourceReplacement(val before:String,val after:String)
