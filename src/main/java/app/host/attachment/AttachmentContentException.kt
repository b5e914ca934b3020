/*
 * Declares an IOException subtype for attachment content errors, carrying only a message.
 */
package app.host.attachment

import java.io.IOException

/**
 * Code that catches IOException also catches this.
 */
class AttachmentContentException(message: String) : IOException(message)
