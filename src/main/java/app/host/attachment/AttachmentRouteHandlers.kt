/*
 * Each handler passes the shared AttachmentService to a one-line delegate. Only the create handler
 * builds an object: a fresh AttachmentUploadHandler per request, whose handle receives the routing
 * context.
 */
package app.host.attachment

import io.ktor.server.routing.RoutingContext

// The request handlers attachmentRoutes mounts.

internal suspend fun RoutingContext.createAttachmentHandler(service: AttachmentService) = AttachmentUploadHandler(service).handle(this)

internal suspend fun RoutingContext.getAttachmentHandler(service: AttachmentService) = attachmentMetadata(service)

internal suspend fun RoutingContext.getAttachmentBytesHandler(service: AttachmentService) = attachmentContent(service)

internal suspend fun RoutingContext.deleteAttachmentHandler(service: AttachmentService) = deleteAttachmentRoute(service)

internal suspend fun RoutingContext.analyzeAttachmentHandler(service: AttachmentService) = analyzeAttachmentRoute(service)
