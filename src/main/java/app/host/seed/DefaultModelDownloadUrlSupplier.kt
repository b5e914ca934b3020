/*
 * Exposes LocalAiFirstRunService.Companion.defaultModelDownloadUrl() as a no-argument String
 * function.
 */
package app.host.seed

internal class DefaultModelDownloadUrlSupplier(private val receiver: Any) : () -> String {
    override fun invoke(): String = (receiver as LocalAiFirstRunService.Companion).defaultModelDownloadUrl()
}
