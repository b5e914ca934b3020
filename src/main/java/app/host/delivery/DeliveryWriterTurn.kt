package app.host.delivery

import kotlinx.serialization.Serializable

/** One writer's turn in a serialized plan: its workstream, live identity, branch, scope and checks. */
@Serializable
data class DeliveryWriterTurn(
    val workstream: String,
    val sessionId: String,
    val pid: Long,
    val startedAt: String,
    val branch: String,
    val cardIds: List<String>,
    val scopePaths: List<String>,
    val checks: List<DeliveryWriterCheck>,
    val assessmentItemId: String? = null,
) {
    init {
        // Construction fails unless the workstream is in ORDER and every scope path passes
        // permittedPath, so no decoded turn has an empty scope or a path outside its roots.
        require(workstream in ORDER && scopePaths.isNotEmpty() && scopePaths.all { permittedPath(workstream, it) }) {
            "A writer turn may only scope source its workstream owns"
        }
    }

    /** A turn owns exactly the paths in its scope. */
    fun owns(path: String): Boolean = path in scopePaths && permittedPath(workstream, path)

    companion object {
        /** Workstreams write in this order: Mobile, then Desktop, then Control Plane. */
        val ORDER = listOf("MOBILE", "DESKTOP", "CONTROL_PLANE")

        // apps/web/ is listed under both DESKTOP and CONTROL_PLANE, so either workstream may scope
        // it. Roots are prefixes and end in '/' so a sibling directory does not match.
        private val ROOTS = mapOf(
            "MOBILE" to listOf("apps/mobile/"),
            "DESKTOP" to listOf("apps/macos/", "apps/web/"),
            "CONTROL_PLANE" to listOf(
                "services/controlplane/", "services/host/", "shared/contracts/", "apps/web/", "docs/",
            ),
        )

        /** A relative, traversal-free path under one of the workstream's source roots. */
        fun permittedPath(workstream: String, path: String): Boolean =
            path.isNotBlank() && !path.startsWith("/") && '\\' !in path && path.none(Char::isISOControl) &&
                path.split('/').none { it.isEmpty() || it == "." || it == ".." || it.startsWith(".git") } &&
                ROOTS[workstream].orEmpty().any { path.startsWith(it) }
    }
}
