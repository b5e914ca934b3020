/*
 * Authorizes an Azure tenant and subscription pair by checking it against deny patterns and then
 * against explicit allow-lists. It returns either an Allowed result carrying the trimmed ids and
 * the config directory, or a Denied result with a reason. The constructor checks the config
 * directory once, so every later authorize call reuses an already checked directory. The companion
 * builds the default pattern list and picks the directory before construction.
 */
package app.host.security

import java.io.File
import java.util.regex.Pattern

/**
 * Azure authority isolation for Colter.
 *
 * - Default config dir: `AZURE_CONFIG_DIR` override, else `~/.azure-colter`.
 * - Tenant id and subscription id are **required** — no ambient default.
 * - Both must be non-blank and kept on an explicit Colter allow-list.
 * - EROAD tenant / subscription / identity references are denied, including
 *   ERAMS Production identifiers.
 * - The host `~/.azure` config dir is rejected.
 */
class AzureContextGuard(
    val azureConfigDir: File,
    private val allowedTenantIds: Set<String>,
    private val allowedSubscriptionIds: Set<String>,
    private val eroadDenyPatterns: List<Pattern> = defaultEroadAzureDenyPatterns,
) {
    init {
        val path = azureConfigDir.absolutePath
        // Only a `.azure` segment followed by another separator trips this, so /h/.azure/x is
        // rejected while a directory named `.azure-colter` passes wherever it sits.
        require(!path.contains("${File.separator}.azure${File.separator}") || azureConfigDir.name == ".azure-colter") {
            "AZURE_CONFIG_DIR must be isolated (.azure-colter), never the host default ~/.azure"
        }
    }

    sealed class Result {
        data class Allowed(
            val tenantId: String,
            val subscriptionId: String,
            val configDir: File,
        ) : Result()

        data class Denied(val reason: String) : Result() {
            val isDenied: Boolean get() = true
        }
    }

    fun authorize(
        tenantId: String?,
        subscriptionId: String?,
    ): Result {
        // Null, empty and whitespace-only inputs all become null and get the "required" denial,
        // and the trimmed value is what gets matched and returned.
        val tid = tenantId?.trim()?.takeIf { it.isNotBlank() }
        val sid = subscriptionId?.trim()?.takeIf { it.isNotBlank() }
        if (tid == null) {
            return Result.Denied("azure tenant id required - cannot default")
        }
        if (sid == null) {
            return Result.Denied("azure subscription id required - cannot default")
        }
        // Deny patterns run before the allow-lists, so an id matching a pattern is denied even if
        // it also appears on an allow-list.
        if (isEroadReference(tid)) {
            return Result.Denied("EROAD azure tenant reference denied from Colter context")
        }
        if (isEroadReference(sid)) {
            return Result.Denied("EROAD azure subscription reference denied from Colter context")
        }
        if (tid !in allowedTenantIds) {
            return Result.Denied("azure tenant $tid not in Colter allow-list")
        }
        if (sid !in allowedSubscriptionIds) {
            return Result.Denied("azure subscription $sid not in Colter allow-list")
        }
        return Result.Allowed(tenantId = tid, subscriptionId = sid, configDir = azureConfigDir)
    }

    fun isEroadReference(payload: String): Boolean {
        // Lowercasing means patterns must be written in lower case, and find() matches anywhere,
        // so a pattern hit in the middle of a longer id still denies.
        val lower = payload.lowercase()
        return eroadDenyPatterns.any { it.matcher(lower).find() }
    }

    companion object {
        /**
         * Appends Azure-specific patterns to the shared list, where [-._ ]? allows one optional
         * hyphen, dot, underscore or space between words.
         */
        val defaultEroadAzureDenyPatterns: List<Pattern> =
            TenantIsolationGuard.defaultEroadDenyPatterns +
                listOf(
                    Pattern.compile("eramsprod"),
                    Pattern.compile("erams-prod"),
                    Pattern.compile("eroad[-._ ]?subscription"),
                    Pattern.compile("eroad[-._ ]?resource[-._ ]?group"),
                    Pattern.compile("eroad[-._ ]?managed[-._ ]?identity"),
                    Pattern.compile("eroad[-._ ]?entra"),
                    Pattern.compile("eroad[-._ ]?service[-._ ]?principal"),
                    Pattern.compile("eroad[-._ ]?key[-._ ]?vault"),
                )

        /**
         * A non-blank AZURE_CONFIG_DIR is used as given, otherwise home plus "/.azure-colter", and
         * the isolation check only runs once the result reaches the constructor.
         */
        fun resolveConfigDir(home: String = System.getProperty("user.home")): File {
            val override = System.getenv("AZURE_CONFIG_DIR")?.takeIf { it.isNotBlank() }
            val path = override ?: "$home/.azure-colter"
            return File(path)
        }
    }
}
