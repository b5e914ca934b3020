/*
 * Exposes LocalAiFirstRunService.Companion.detectArchitecture() as a no-argument function
 * returning a String.
 */
package app.host.seed

/**
 * The receiver must be that Companion, or each call throws ClassCastException.
 */
internal class ArchitectureDetector(private val receiver: Any) : () -> String {
    override fun invoke(): String = (receiver as LocalAiFirstRunService.Companion).detectArchitecture()
}
