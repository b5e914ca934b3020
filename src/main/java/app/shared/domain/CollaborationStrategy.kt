package app.shared.domain

import kotlinx.serialization.Serializable

/** REVIEW: last role reviews the first; SEQUENTIAL: each role waits on the previous; PANEL: COLTER synthesises. */
@Serializable
enum class CollaborationStrategy { REVIEW, SEQUENTIAL, PANEL, PARALLEL }
