package app.host.executive.richoutput

import app.shared.contracts.http.RichDataAccessContext
import app.shared.contracts.http.RichDataReferenceDto
import app.shared.contracts.http.RichDataSnapshotDto

/** A published rich-output reference with its snapshot and access context. */
data class PublishedScenario(
    val reference: RichDataReferenceDto,
    val snapshot: RichDataSnapshotDto,
    val access: RichDataAccessContext,
)
