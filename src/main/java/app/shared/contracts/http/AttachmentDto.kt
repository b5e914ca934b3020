package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Bytes are stored under [sha256]; vision fields stay null until an analysis ran. */
@Serializable
data class AttachmentDto(
    val id: String,
    val conversationId: String,
    val messageId: String? = null,
    val kind: AttachmentKindDto,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
    val hasThumbnail: Boolean = false,
    val state: AttachmentStateDto,
    val createdAt: Instant,
    val visionAnalysisStatus: VisionAnalysisStatus? = null,
    val visionModelId: String? = null,
    val visionModelName: String? = null,
    val visionIsLocal: Boolean? = null,
)
