/*
 * Lists the reasons a multimodal attachment could not be used.
 */
package app.host.attachment

enum class MultimodalFailureReason {
  UNSUPPORTED_MODEL,
  UNSUPPORTED_MIME,
  OVERSIZED_FILE,
  FAILED_EXTRACTION,
  PROVIDER_NO_MULTIMODAL,
}
