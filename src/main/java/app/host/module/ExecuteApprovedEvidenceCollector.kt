/*
 * Collects a connector's evidence into storage owned by the caller: entity refs are appended to
 * the shared list, and each summary overwrites the shared reference.
 */
package app.host.module

import app.host.module.connector.EvidenceCollector
import kotlin.jvm.internal.Ref

internal class ExecuteApprovedEvidenceCollector(
    private val entityRefs: MutableList<String>,
    private val resultSummary: Ref.ObjectRef<String>,
) : EvidenceCollector {

    override fun recordProviderEntityRef(ref: String) {
        entityRefs += ref
    }

    override fun recordSummary(summary: String) {
        resultSummary.element = summary
    }
}
