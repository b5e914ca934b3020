/*
 * A singleton zero-argument function whose invoke always returns null.
 */
package app.host.attachment

internal object LocalTextAttachmentGroundingService2 : Function0<Nothing?> {
  override fun invoke(): Nothing? {
    return null
  }
}
