/*
 * Storage buckets reported per breakdown entry, sent by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class StorageCategory { DATABASE, ATTACHMENTS, MODELS, CACHE, LOGS_DIAGNOSTICS }
