/*
 * Exposes LocalAiFirstRunService.Companion.detectUsableDiskBytes(path) as a Path-to-Long function,
 * casting the receiver on each invocation.
 */
package app.host.seed

import java.nio.file.Path

internal class UsableDiskBytesDetector(private val receiver: Any) : (Path) -> Long {
    override fun invoke(path: Path): Long = (receiver as LocalAiFirstRunService.Companion).detectUsableDiskBytes(path)
}
