package app.host

import app.host.persistence.HostedConnectionRecoveryInProgressException
import app.host.security.CustomerAccessDiagnostics
import io.ktor.server.application.ApplicationCall

/**
 * Maps an in-progress hosted connection recovery to the storage-starting
 * diagnostic response.
 */
internal class RecoveryInProgressHandler {
    suspend operator fun invoke(
        call: ApplicationCall,
        cause: HostedConnectionRecoveryInProgressException
    ) {
        // The exception is handed on so the diagnostic response can draw on it.
        CustomerAccessDiagnostics.storageStarting(call, cause)
    }
}
