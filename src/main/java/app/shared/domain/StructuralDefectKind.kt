/*
 * Kinds of rendered-page defect a StructuralDefect reports.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class StructuralDefectKind { MISSING_FONT, BLANK_PAGE, TEXT_OVERFLOW, CLIPPED_CONTENT, LOW_CONTRAST, BROKEN_IMAGE, PAGE_SIZE_MISMATCH }
