/*
 * Turns stored secrets into the strings delivery needs: a Trello "key:token" pair read from plain
 * or RTF text, and a GitHub secret fetched through the host connection service. The Trello path
 * passes decoded text to readAssignment once per variable name. The GitHub path returns null at
 * each failed check instead of throwing.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.session.GitService

import javax.swing.text.rtf.RTFEditorKit

import kotlin.text.Charsets

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun parseOwnedTrelloCredential(bytes: ByteArray): String {
    // Empty input and input over 64,000 bytes fail with IllegalArgumentException before any
    // decoding.
    require(bytes.size in 1..64_000)
    val raw = bytes.toString(Charsets.UTF_8)
    // RTF input is turned into plain document text first, so the assignment regex sees the visible
    // text and not RTF control words.
    val text = if (raw.trimStart().startsWith("{\\rtf")) {
        val editor = RTFEditorKit()
        val document = editor.createDefaultDocument()
        editor.read(bytes.inputStream(), document, 0)
        document.getText(0, document.length)
    } else raw
    val key = readAssignment(text, "TRELLO_API_KEY")
    val token = readAssignment(text, "TRELLO_TOKEN")
    return "$key:$token"
}

fun ownedDeliveryGithubCredential(config: DeliveryConfiguration): GitService.GitDeliveryCredential? {
    val runtime = HostRuntime
    // A missing connection id, zero or several modules keyed "github", or an unresolved credential
    // each makes the function return null.
    val github = config.githubConnectionId?.let { connectionId ->
        val module = runtime.moduleRepository.listModuleDefinitions().singleOrNull { it.key == "github" } ?: return null
        val connection = runtime.connectionService.resolve(
            config.authority.tenantId,
            connectionId,
        )
        // The connection must belong to that github module, name the configured repository as its
        // provider identity and report readiness READY.
        if (
            connection.moduleId != module.id ||
            connection.providerIdentity != config.repositoryName ||
            connection.readiness.name != "READY"
        ) {
            return null
        }
        runtime.connectionService
            .resolveCredentialForTrustedRuntime(
                config.authority.tenantId,
                module.id,
                connectionId,
            )
            ?: return null
    } ?: return null
    return GitService.GitDeliveryCredential(
        if (github.startsWith("{")) {
            val element = Json.parseToJsonElement(github) as? JsonObject ?: return null
            ((element["accessToken"] ?: element["access_token"] ?: element["bearerToken"] ?: element["apiKey"])
                as? JsonPrimitive)?.content ?: return null
        } else github,
    )
}

private fun readAssignment(text: String, name: String): String {
    // The value may follow an optional quote and must be 16 to 256 letters, digits, underscores or
    // hyphens. \b keeps names such as MY_TRELLO_TOKEN from matching.
    val values = Regex("""\b$name\s*=\s*["']?([A-Za-z0-9_-]{16,256})""")
        .findAll(text)
        .map { it.groupValues[1] }
        .distinct()
        .toList()
    // distinct merges repeats of one value, so two identical lines pass, but two different values
    // or none fail.
    require(values.size == 1) { "Owned Trello credential assignment is missing or ambiguous" }
    return values.single()
}
