/*
 * Detects local tool and model-provider availability without changing anything. Tools are found by
 * looking for executable files on PATH, and providers by checking environment variables or a fixed
 * file path. `discoverTools` saves its nine records to the repository on every call, while
 * `discoverModelProviders` only returns a map. The `env` and `which` functions are constructor
 * parameters, so tests can supply fake environments and PATH results.
 */
package app.host.engineering

import app.host.persistence.EngineeringRepository
import app.shared.domain.EngineeringToolAvailability
import app.shared.domain.EngineeringToolRecord
import app.shared.domain.ModelResearchRecord
import app.shared.domain.ProviderAvailability
import java.io.File

/**
 * Discovers available engineering tools and model provider availability.
 *
 * Tool discovery:
 *   ToolAvailability.AVAILABLE     — binary found on PATH and executable
 *   ToolAvailability.MISSING       — not found on PATH
 *
 * Model provider discovery:
 *   ProviderAvailability.AVAILABLE_NOW       — credentials present
 *   ProviderAvailability.LOCAL_POSSIBLE      — local runtime detected
 *   ProviderAvailability.NO_CREDENTIALS      — no credentials at all
 *
 * IMPORTANT: No download, pull, install, login, purchase, or deployment action
 * is ever initiated from this class. Discovery only.
 *
 * PATH lookup uses filesystem inspection only.
 */
class EngineeringEnvironmentService(
    private val repo: EngineeringRepository,
    private val env: (String) -> String? = System::getenv,
    private val which: (String) -> Boolean = { name -> whichOnPath(name) },
) {
    // Gradle counts as present if a `gradlew` file exists in the working directory or `gradle` is
    // on PATH. Kotlin is probed as `kotlinc` but recorded as "kotlin". `shell` is always recorded
    // as AVAILABLE. All records are upserted after the whole list is built.
    fun discoverTools(): List<EngineeringToolRecord> = listOf(
        probe("git"),
        probe("gradle",   present = File("gradlew").exists() || which("gradle")),
        probe("java"),
        probe("kotlin",   present = which("kotlinc")),
        probe("terraform"),
        probe("docker"),
        probe("gh", label = "github-cli"),
        probe("oci",  label = "oci-cli"),
        probe("shell", present = true),
    ).also { list -> list.forEach { repo.upsertToolRecord(it) } }

    // The default `which(tool)` runs only when the caller leaves out `present`, and `version` is
    // always null. For gradle, `which("gradle")` is not called at all when `gradlew` exists,
    // because `||` stops early.
    private fun probe(
        tool: String,
        label: String = tool,
        present: Boolean = which(tool),
    ): EngineeringToolRecord = EngineeringToolRecord(
        toolName      = label,
        availability  = if (present) EngineeringToolAvailability.AVAILABLE
                        else         EngineeringToolAvailability.MISSING,
        version       = null,
        missingReason = if (present) null else "not found on PATH",
    )

    // Only checks whether keys or files are present, never their values, and opens no connection.
    // `mapOf` keeps insertion order, so the five providers always come back in this order.
    fun discoverModelProviders(): Map<String, ProviderAvailability> = mapOf(
        "azure-ai-foundry" to when {
            isEnvPresent("AZURE_FOUNDRY_API_KEY") -> ProviderAvailability.AVAILABLE_NOW
            else                                  -> ProviderAvailability.NO_CREDENTIALS
        },
        "ollama-local" to when {
            // Ollama is marked LOCAL_POSSIBLE, not AVAILABLE_NOW, when `OLLAMA_HOST` is set or a
            // binary exists at one fixed path. Any other install location goes undetected.
            isEnvPresent("OLLAMA_HOST") || File("/opt/homebrew/bin/ollama").exists() ->
                ProviderAvailability.LOCAL_POSSIBLE
            else -> ProviderAvailability.NO_CREDENTIALS
        },
        "openai-compatible" to when {
            isEnvPresent("OPENAI_API_KEY") -> ProviderAvailability.AVAILABLE_NOW
            else                           -> ProviderAvailability.NO_CREDENTIALS
        },
        "anthropic" to when {
            isEnvPresent("ANTHROPIC_API_KEY") -> ProviderAvailability.AVAILABLE_NOW
            else                              -> ProviderAvailability.NO_CREDENTIALS
        },
        "google-gemini" to when {
            // Either of the two keys is enough for Gemini to count as AVAILABLE_NOW.
            isEnvPresent("GEMINI_API_KEY") || isEnvPresent("GOOGLE_API_KEY") ->
                ProviderAvailability.AVAILABLE_NOW
            else -> ProviderAvailability.NO_CREDENTIALS
        },
    )

    // ── Research records ──────────────────────────────────────────────────────

    fun recordResearch(record: ModelResearchRecord) {
        repo.upsertResearchRecord(record)
    }

    fun researchRecords(): List<ModelResearchRecord> =
        repo.loadResearchRecords()

    fun toolRecords(): List<EngineeringToolRecord> =
        repo.loadToolRecords()

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun isEnvPresent(name: String): Boolean {
        val value = env(name)
        // A variable set to whitespace only, such as "  ", counts as absent, the same as an unset
        // one.
        return value != null && value.isNotBlank()
    }

    companion object {
        private fun whichOnPath(tool: String): Boolean {
            // With no PATH variable the tool counts as missing. Each PATH entry is checked for a
            // file with exactly the tool's name, and `canExecute` is false for files that do not
            // exist.
            val path = System.getenv("PATH") ?: return false
            return path.split(java.io.File.pathSeparator).any { dir ->
                val f = File(dir, tool)
                f.canExecute()
            }
        }
    }
}
