package app.host.remote.ops

/** What a paired device may receive in a sync, taken from its trust record. */
data class DeviceSyncPermissions(
    val remoteApprovals: Boolean,
    val remoteAttachments: Boolean,
)
