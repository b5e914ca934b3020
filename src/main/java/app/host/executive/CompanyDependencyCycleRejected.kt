/*
 * IllegalArgumentException that carries a rejected dependency edge and a correlation id, and its
 * message names both executives of that edge.
 */
package app.host.executive

import app.shared.domain.CompanyOperatingPayload

class CompanyDependencyCycleRejected(
    val dependency: CompanyOperatingPayload.Dependency,
    val correlationId: String,
) : IllegalArgumentException(
    "Dependency cycle rejected: ${dependency.fromExecutive} cannot depend on ${dependency.toExecutive}; " +
        "the invalid edge was not committed",
)
