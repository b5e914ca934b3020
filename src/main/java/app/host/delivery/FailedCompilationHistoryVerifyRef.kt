/*
 * Wraps DeliveryBaselinePruner.verify as a plain function type so callers can hold it like a
 * lambda. All four arguments pass through untouched, and the result path is returned as is.
 */
package app.host.delivery

import java.nio.file.Path

internal class FailedCompilationHistoryVerifyRef(
    private val receiver: DeliveryBaselinePruner,
) : (Path, Path, Set<String>, ColterPathBoundary) -> Path {
    override fun invoke(
        root: Path,
        managedManifest: Path,
        ownedRoots: Set<String>,
        boundary: ColterPathBoundary,)
     : Path = receiver.verify(root, managedManifest, ownedRoots, boundary)
}
