package app.host.delivery

import java.nio.file.Path

/**
 * Fully qualified class names, so a rename of any entry class must be mirrored here or that entry
 * drops out of ENTRIES.
 */
internal const val DELIVERY_HOST_ENTRY_COMPILER = "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler"
internal const val DELIVERY_HOST_ENTRY_JUNIT = "app.host.delivery.DeliveryGeneratedJunitMain"
internal const val DELIVERY_HOST_ENTRY_ISOLATION_PROBE = "app.host.delivery.DeliveryProcessIsolationProbe"

internal class DeliveryIsolatedExecutor(
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary = ColterPathBoundary(),
    private val afterPrepared: ((List<String>, Path) -> Unit)? = null,
) {
    companion object {
        /**
         * Set of the entry classes named above; duplicates collapse, so each entry counts once.
         */
        private val ENTRIES = setOf(
            DELIVERY_HOST_ENTRY_COMPILER,
            DELIVERY_HOST_ENTRY_JUNIT,
            DELIVERY_HOST_ENTRY_ISOLATION_PROBE,
        )
        /**
         * Kinds are matched as exact strings, so a new kind needs adding here too.
         */
        private val HISTORY_KINDS = setOf(
            "ownership",
            "execution-start",
            "execution",
            "host-execution-ended",
            "job-reclaimed",
            "cleanup-observation",
            "cleanup",
            "recovery",
        )
    }
}
