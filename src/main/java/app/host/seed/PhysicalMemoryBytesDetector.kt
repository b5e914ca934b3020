/*
 * Exposes LocalAiFirstRunService.Companion.detectPhysicalMemoryBytes() as a no-argument Long
 * function.
 */
package app.host.seed

internal class PhysicalMemoryBytesDetector(private val receiver: Any) : () -> Long {
    override fun invoke(): Long = (receiver as LocalAiFirstRunService.Companion).detectPhysicalMemoryBytes()
}
