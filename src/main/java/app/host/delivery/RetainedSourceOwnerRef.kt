/*
 * Adapts the boundary's requireOwned check into a single-path function value and adds no handling
 * of its own.
 */
package app.host.delivery

import java.nio.file.Path

internal class RetainedSourceOwnerRef(
    private val receiver: ColterPathBoundary,
) : (Path) -> Path {
    override fun invoke(
        path: Path,)
     : Path = receiver.requireOwned(path)
}
