package app.host.hq

import io.ktor.server.application.ApplicationCall

/** Call-first form of [ApplicationCall.requireHqAccess]; null means the call was already answered. */
internal suspend fun requireHqAccess(call: ApplicationCall, authorizer: HqAccessAuthorizer): HqAccessContext? =
    call.requireHqAccess(authorizer)
