/*
 * Exposes ColterPathBoundary.requireOwned as a (Path) -> Path function and returns whatever path
 * the boundary yields.
 */
package app.host.delivery

import java.nio.file.Path

internal class RetainedClassesOwnerRef(
    private val receiver: ColterPathBoundary,
) : (Path) -> Path {
    override fun invoke(
        path: Path,)
     : Path {
        return receiver.requireOwned(path)
    }
}
