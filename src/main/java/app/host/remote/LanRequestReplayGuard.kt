package app.host.remote

import kotlin.math.abs

class LanRequestReplayGuard(
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) {
    private val seen = LinkedHashMap<String, Long>()

    // TODO: On host restart these in-memory nonces are lost; a captured request replayed within ±MaxClockSkewMillis would be accepted again.
    @Synchronized
    fun accept(
        deviceId: String,
        nonce: String,
        timestampEpochMillis: Long,
    ): Boolean {
        val now = nowEpochMillis()
        // Timestamps more than two minutes either side of now are rejected before any nonce
        // bookkeeping.
        if (abs(now - timestampEpochMillis) > MaxClockSkewMillis) return false
        // Entries older than the skew window can no longer pass the timestamp check, so dropping
        // them is harmless.
        seen.entries.removeIf { now - it.value > MaxClockSkewMillis }
        val key = "$deviceId:$nonce"
        if (seen.containsKey(key)) return false
        seen[key] = timestampEpochMillis
        // Insertion order makes the first key the oldest, so overflow evicts oldest nonces first.
        while (seen.size > MaxTrackedNonces) seen.remove(seen.keys.first())
        return true
    }

    private companion object {
        const val MaxClockSkewMillis = 120_000L
        const val MaxTrackedNonces = 4096
    }
}
