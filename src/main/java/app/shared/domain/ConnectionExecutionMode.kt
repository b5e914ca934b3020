package app.shared.domain

import kotlinx.serialization.Serializable

/** Where a connection's capability calls run and where its secrets live. */
@Serializable
enum class ConnectionExecutionMode { CLOUD_MANAGED, LOCAL_MANAGED, HYBRID }
