/*
 * Serializable enum of four post layouts mixing text, images, links and captions.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
enum class SocialPostFormat { TEXT, TEXT_IMAGE, TEXT_LINK, IMAGE_CAPTION }
