/*
 * Adapts DeliveryBaselinePruner.verify into a four-argument function value. Root, managed
 * manifest, owned roots and boundary go through unchanged, and the pruner's returned path comes
 * back as the result.
 */
package app.host.delivery

import java.nio.file.Path

internal class ExecutionHistoryVerifyRef(
    private val receiver: DeliveryBaselinePruner,
) : (Path, Path, Set<String>, ColterPathBoundary) -> Path {
    override fun invoke(
        root: Path,
        managedManifest: Path,
        ownedRoots: Set<String>,
        boundary: ColterPathBoundary,)
     : Path = receiver.verify(root, managedManifest, ownedRoots, boundary)
}
