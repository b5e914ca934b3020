/*
 * Six retention classes, ranging from durable data to temporary and diagnostic items.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RetentionClass { DURABLE, ATTACHMENT, MODEL, CACHE, TEMP, DIAGNOSTIC }
