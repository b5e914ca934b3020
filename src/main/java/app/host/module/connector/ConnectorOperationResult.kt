package app.host.module.connector

import app.shared.domain.CapabilityError
import app.shared.domain.OperationStatus
import app.shared.domain.ResultPage

/**
 * The return value of a connector operation body.
 */
public data class ConnectorOperationResult(
    val status: OperationStatus,
    val data: ResultPage = ResultPage.empty(),
    val error: CapabilityError? = null,
    val errorMessage: String? = null,
    val retryAfterMillis: Long? = null,
    val evidenceRefs: List<String> = emptyList(),
    val usageUnits: Long = 0,
    val usageUnitType: String = "OPERATION",
)
