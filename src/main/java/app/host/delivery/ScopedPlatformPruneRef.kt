/*
 * Presents DeliveryBaselinePruner.prune as a four-argument function. The active platform set is
 * forwarded with the root, manifest and boundary, and the pruner's returned path is passed back.
 */
package app.host.delivery

import java.nio.file.Path

internal class ScopedPlatformPruneRef(
    private val receiver: DeliveryBaselinePruner,
) : (Path, Path, Set<String>, ColterPathBoundary) -> Path {
    override fun invoke(
        root: Path,
        managedManifest: Path,
        activePlatforms: Set<String>,
        boundary: ColterPathBoundary,)
     : Path = receiver.prune(root, managedManifest, activePlatforms, boundary)
}
