/*
 * Creates conversations tied to a remote customer scope. The request's idempotency key is
 * validated, any customer context must match the scope, and a fingerprint is taken of the request
 * without that context. The key is rewritten into a scope-hashed form, and creation receives a
 * callback that binds the new conversation to the scope and fingerprint. The returned conversation
 * is accepted only if the repository says the scope may use it and that its stored fingerprint
 * matches.
 */
package app.host.conversation

import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope
import app.shared.contracts.http.CreateConversationRequest
import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * With defaults encoded, fields left at their default values still feed the digest.
 */
private val creationJson = Json {
    encodeDefaults = true
    classDiscriminator = "kind"
}

/**
 * Encoding the five parts as a JSON string array keeps boundaries unambiguous, so ("a-b","c") and
 * ("a","b-c") hash differently.
 */
fun scopedCustomerOperationKey(
    scope: RemoteConversationScope,
    key: String,
): String =
    "remote-customer-${
        creationDigest(
            creationJson.encodeToString(
                ListSerializer(String.serializer()),
                listOf(scope.accountId, scope.tenantId, scope.hostId, scope.workspaceId, key),
            ),
        )
    }"

fun createScopedConversation(
    conversations: ConversationService,
    request: CreateConversationRequest,
    scope: RemoteConversationScope,
    scopes: RemoteConversationRepository,
): ServiceResult<String> {
    // An empty or whitespace-only key, or one of 201 or more characters, fails before anything is
    // created.
    if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > 200) {
        return ServiceResult.Failure(
            "VALIDATION",
            "idempotency key must contain 1 to 200 characters",
        )
    }
    // A request with no customer context skips this check.
    request.customerContext?.let { binding ->
        if (binding.accountId != scope.accountId || binding.tenantId != scope.tenantId) {
            return ServiceResult.Failure("FORBIDDEN", "Customer conversation context changed")
        }
    }

    // The fingerprint covers the request without its customer context.
    val intent = request.copy(customerContext = null)
    // The fingerprint is taken over the caller's raw key, not the scoped one.
    val fingerprint = creationDigest(
        creationJson.encodeToString(CreateConversationRequest.serializer(), intent),
    )
    return when (
        val created = conversations.createConversation(
            intent.copy(
                idempotencyKey = scopedCustomerOperationKey(scope, intent.idempotencyKey),
            ),
        ) { conversationId ->
            scopes.bind(conversationId, scope, fingerprint)
        }
    ) {
        is ServiceResult.Failure -> created
        is ServiceResult.Ok -> if (
            scopes.permits(created.value, scope) &&
                scopes.creationMatches(created.value, fingerprint)
        ) {
            created
        } else {
            ServiceResult.Failure(
                "STATE_CONFLICT",
                "Create key belongs to a different conversation request",
            )
        }
    }
}

/**
 * Hex-encodes the SHA-256 of the string's UTF-8 bytes into 64 lowercase characters.
 */
private fun creationDigest(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
