/*
 * Exposes the host's storage governance, durability-marker, backup and restore operations as Ktor
 * HTTP routes, each delegating to a service passed in or taken from HostRuntime. The dashboard,
 * retention, cleanup-preview and durability-status reads answer with no authority check. The
 * cleanup execution, marker and backup/restore routes first call requireOperatorAuthority, and the
 * backup/restore routes then call requireSupportedBackupMode. Each guard writes its own error
 * response and returns false, so the route must return at once. Service exceptions and failed
 * results are turned into HTTP status codes with an ErrorResponse code.
 */
package app.host.governance

import app.host.HostRuntime
import app.host.backup.BackupService
import app.host.security.securityPrincipal
import app.shared.contracts.http.CleanupPreviewDto
import app.shared.contracts.http.CleanupRequestDto
import app.shared.contracts.http.CleanupResultDto
import app.shared.contracts.http.CreateBackupResponseDto
import app.shared.contracts.http.DurabilityMarkerDto
import app.shared.contracts.http.DurableStorageStatusDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RestoreRequestDto
import app.shared.contracts.http.RestoreResultDto
import app.shared.contracts.http.RestoreValidationDto
import app.shared.contracts.http.RetentionOverviewDto
import app.shared.contracts.http.StorageDashboardDto
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlin.reflect.typeOf

/**
 * Default arguments are evaluated only when the caller omits them, so callers such as tests can
 * supply their own services and hosted flag instead of HostRuntime's.
 */
public fun Routing.storageRoutes(
    storageService: StorageGovernanceService = HostRuntime.storageGovernanceService,
    backupService: BackupService = HostRuntime.backupService,
    durableStorageService: DurableStorageService = HostRuntime.durableStorageService,
    hostedMode: Boolean = HostRuntime.hostedMode,
) {
    get("/api/storage") {
        call.respond<StorageDashboardDto>(storageService.dashboard())
    }

    get("/api/storage/retention") {
        call.respond<RetentionOverviewDto>(storageService.retentionOverview())
    }

    get("/api/storage/cleanup") {
        call.respond<CleanupPreviewDto>(storageService.cleanupPreview())
    }

    post("/api/storage/cleanup") {
        // The authority check runs before the body is read, so a caller without authority gets 401
        // or 403 and the body is never parsed.
        if (!requireOperatorAuthority(call, "storage.cleanup.execute")) return@post
        // A body that deserializes to null is raised as the same exception type used for content
        // that cannot be converted.
        val req = call.receiveNullable<CleanupRequestDto>()
            ?: throw CannotTransformContentToTypeException(typeOf<CleanupRequestDto>())
        call.respond<CleanupResultDto>(storageService.executeCleanup(req))
    }

    get("/api/storage/durability") {
        call.respond<DurableStorageStatusDto>(durableStorageService.status())
    }

    post("/api/storage/durability/markers") {
        if (!requireOperatorAuthority(call, "storage.durability.marker.create")) return@post
        try {
            val marker = durableStorageService.createMarker()
            // The status is set before respond, so the marker goes out with 201 instead of the
            // default 200.
            call.response.status(HttpStatusCode.Created)
            call.respond<DurabilityMarkerDto>(marker)
        } catch (e: DurableStorageUnavailableException) {
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond<ErrorResponse>(ErrorResponse(e.code, "Required durable storage is unavailable"))
        }
    }

    get("/api/storage/durability/markers/{id}") {
        if (!requireOperatorAuthority(call, "storage.durability.marker.read")) return@get
        val markerId = call.parameters["id"]
        // A missing or whitespace-only id such as "  " is rejected with 400 before the service is
        // called.
        if (markerId.isNullOrBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond<ErrorResponse>(ErrorResponse("VALIDATION_ERROR", "marker id is required"))
            return@get
        }
        try {
            val marker = durableStorageService.readMarker(markerId)
            if (marker == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond<ErrorResponse>(ErrorResponse("MARKER_NOT_FOUND", "durability marker not found"))
            } else {
                call.respond<DurabilityMarkerDto>(marker)
            }
        } catch (_: IllegalArgumentException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond<ErrorResponse>(ErrorResponse("VALIDATION_ERROR", "invalid durability marker id"))
        } catch (_: DurabilityMarkerCorruptException) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond<ErrorResponse>(ErrorResponse("MARKER_CORRUPT", "durability marker failed integrity validation"))
        } catch (e: DurableStorageUnavailableException) {
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond<ErrorResponse>(ErrorResponse(e.code, "Required durable storage is unavailable"))
        }
    }

    get("/api/backups") {
        if (!requireOperatorAuthority(call, "backups.list")) return@get
        // Authority is checked before mode, so in hosted mode an unauthenticated caller still gets
        // 401 rather than 501.
        if (!requireSupportedBackupMode(call, hostedMode)) return@get
        call.respond<List<String>>(backupService.listBackups())
    }

    post("/api/backups") {
        if (!requireOperatorAuthority(call, "backups.create")) return@post
        if (!requireSupportedBackupMode(call, hostedMode)) return@post
        call.respond<CreateBackupResponseDto>(backupService.createBackup())
    }

    post("/api/restore/validate") {
        if (!requireOperatorAuthority(call, "restore.validate")) return@post
        if (!requireSupportedBackupMode(call, hostedMode)) return@post
        val req = call.receiveNullable<RestoreRequestDto>()
            ?: throw CannotTransformContentToTypeException(typeOf<RestoreRequestDto>())
        call.respond<RestoreValidationDto>(backupService.validateRestore(req))
    }

    post("/api/restore") {
        if (!requireOperatorAuthority(call, "restore.execute")) return@post
        if (!requireSupportedBackupMode(call, hostedMode)) return@post
        val req = call.receiveNullable<RestoreRequestDto>()
            ?: throw CannotTransformContentToTypeException(typeOf<RestoreRequestDto>())
        val result = backupService.restore(req)
        // A result with restored=false and no errors is still sent as a normal response. With
        // restored=false and errors ["a", "b"], the reply is 400 with message "a; b".
        if (result.restored || result.errors.isEmpty()) {
            call.respond(result)
        } else {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("RESTORE_FAILED", result.errors.joinToString("; ")))
        }
    }
}

/**
 * Returns true only for an authenticated principal holding OWNER or OPERATOR; the action name is
 * used only to build the 403 message.
 */
private suspend fun requireOperatorAuthority(call: ApplicationCall, action: String): Boolean {
    val principal = call.securityPrincipal()
    if (principal == null) {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond<ErrorResponse>(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
        return false
    }
    // Either role is enough; a principal with neither role is refused.
    if (!principal.human.hasRole(HumanRole.OWNER) && !principal.human.hasRole(HumanRole.OPERATOR)) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond<ErrorResponse>(ErrorResponse("FORBIDDEN", "$action requires OWNER/OPERATOR authority"))
        return false
    }
    return true
}

/**
 * Passes at once when not hosted. In hosted mode it always answers 501 and returns false, so no
 * backup or restore route reaches BackupService.
 */
private suspend fun requireSupportedBackupMode(call: ApplicationCall, hostedMode: Boolean): Boolean {
    if (!hostedMode) return true

    call.response.status(HttpStatusCode.NotImplemented)
    call.respond<ErrorResponse>(
        ErrorResponse(
            "HOSTED_BACKUP_COORDINATION_REQUIRED",
            "Hosted backup and restore require a coordinated Azure SQL and filesystem recovery point",
        ),
    )
    return false
}
