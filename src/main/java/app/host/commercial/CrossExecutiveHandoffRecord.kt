package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * A cross-executive artefact handoff.
 *
 * @property handoffId                durable id
 * @property fromExecutiveId          the executive handing the artefact off
 * @property toExecutiveId            the executive receiving it
 * @property subject                  the artefact being handed off
 * @property artifactRef              a reference to the artefact
 * @property status                   handoff status
 * @property summary                  text describing the hand-off
 * @property occurredAt               when the hand-off occurred
 */
@Serializable
data class CrossExecutiveHandoffRecord(
    val handoffId: String,
    val fromExecutiveId: String,
    val toExecutiveId: String,
    val subject: String,
    val artifactRef: String,
    val status: String,
    val summary: String,
    val occurredAt: String,
)
