package app.host.delivery

/** Requires the receipt to match the current snapshot on exactly the selected fields. */
internal fun requireSelectedReplaySnapshot(receipt: Map<String, String?>, current: Map<String, String?>) {
    val fields = setOf(
        "head",
        "branch",
        "dirtyStatus",
        "indexSha256",
        "preservedDirtyFilesHash",
    )
    // Current must carry exactly these five keys; the receipt may hold extra keys, but a missing
    // key fails even when current's value is null.
    require(current.keys == fields && fields.all { receipt.containsKey(it) && receipt[it] == current[it] }) {
        "Reusable source, branch, raw index or preserved dirty files changed before preparation replay"
    }
}
