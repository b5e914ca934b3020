/*
 * Chooses one backend on first use and routes store, retrieve and remove to it: the macOS
 * `security` tool, `secret-tool`, or a JSON map file. References are the namespace, a slash and
 * the credential name; nameOf strips the namespace back off. Tool calls go through run, which
 * writes stdin, drains output concurrently and enforces a timeout. A failing file write or tool
 * launch, a timed-out tool, and a failed keychain store become SecureCredentialStoreException.
 * File writes serialize on one lock and replace the file by an atomic move.
 */
package app.host.security

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The desktop credential store: the macOS login keychain (`security`) or the freedesktop Secret
 * Service (`secret-tool`). Where neither answers, a file store is used only when
 * `COLTER_CREDENTIAL_FILE_STORE` names a directory for it (owner-only file, not keychain-backed);
 * otherwise the store is unavailable and every operation fails closed.
 */
class DefaultKeychainStore(
    override val storageNamespace: String = "colter-host",
    private val env: Map<String, String> = System.getenv(),
    private val osName: String = System.getProperty("os.name").orEmpty(),
) : SecureCredentialStore {
    private enum class Backend { MAC_KEYCHAIN, SECRET_SERVICE, FILE, NONE }

    /**
     * Detection starts processes, so it runs once on first use instead of at construction, and the
     * chosen backend is fixed for the instance.
     */
    private val backend: Backend by lazy { detectBackend() }
    /**
     * Guards read-modify-write of the file within this instance only; other processes are not
     * excluded.
     */
    private val fileLock = Any()

    fun isKeychainBacked(): Boolean = backend == Backend.MAC_KEYCHAIN || backend == Backend.SECRET_SERVICE

    override fun isAvailable(): Boolean = backend != Backend.NONE

    override fun store(connectionId: String, blob: String): String {
        require(connectionId.isNotBlank()) { "credential name is required" }
        when (backend) {
            Backend.MAC_KEYCHAIN -> {
                // Through `security -i` the secret travels on stdin, never on a command line.
                val command = "add-generic-password -U -s ${quote(storageNamespace)} -a ${quote(connectionId)} -w ${quote(blob)}\n"
                expectSuccess(run(listOf("/usr/bin/security", "-i"), command), "store")
            }
            // `secret-tool store` reads the secret from stdin, so the blob is passed as input
            // rather than as an argument.
            Backend.SECRET_SERVICE -> expectSuccess(
                run(
                    listOf("secret-tool", "store", "--label=$storageNamespace $connectionId", "service", storageNamespace, "account", connectionId),
                    blob,
                ),
                "store",
            )
            Backend.FILE -> updateFile { it[connectionId] = blob }
            Backend.NONE -> unavailable()
        }
        return refFor(connectionId)
    }

    override fun retrieve(ref: String): String? {
        val name = nameOf(ref) ?: return null
        return when (backend) {
            // A non-zero exit, including an absent item, yields null; the trailing newline the
            // tool prints after the secret is removed.
            Backend.MAC_KEYCHAIN -> run(listOf("/usr/bin/security", "find-generic-password", "-s", storageNamespace, "-a", name, "-w"))
                .takeIf { it.exitCode == 0 }?.stdout?.removeSuffix("\n")
            // An empty lookup result is treated as absent, same as a non-zero exit.
            Backend.SECRET_SERVICE -> run(listOf("secret-tool", "lookup", "service", storageNamespace, "account", name))
                .takeIf { it.exitCode == 0 && it.stdout.isNotEmpty() }?.stdout
            // Read under the same lock as updateFile, so it orders with in-process writes.
            Backend.FILE -> synchronized(fileLock) { readFile()[name] }
            Backend.NONE -> unavailable()
        }
    }

    override fun remove(ref: String) {
        // A reference from another namespace makes remove a no-op; tool exit codes are ignored
        // here.
        val name = nameOf(ref) ?: return
        when (backend) {
            // Deleting an absent item is not an error for either keychain.
            Backend.MAC_KEYCHAIN -> run(listOf("/usr/bin/security", "delete-generic-password", "-s", storageNamespace, "-a", name))
            Backend.SECRET_SERVICE -> run(listOf("secret-tool", "clear", "service", storageNamespace, "account", name))
            Backend.FILE -> updateFile { it.remove(name) }
            Backend.NONE -> unavailable()
        }
    }

    // A reference from another namespace is not ours and resolves to nothing.
    private fun nameOf(ref: String): String? = ref.removePrefix("$storageNamespace/").takeIf { it != ref && it.isNotBlank() }

    /**
     * Order is macOS keychain, then Secret Service on Linux, then the file store; for example,
     * Linux with no live Secret Service and no file-store variable gives NONE.
     */
    private fun detectBackend(): Backend {
        if (osName.startsWith("Mac", ignoreCase = true) && File("/usr/bin/security").canExecute()) {
            if (runCatching { run(listOf("/usr/bin/security", "show-keychain-info")).exitCode == 0 }.getOrDefault(false)) {
                return Backend.MAC_KEYCHAIN
            }
        }
        if (osName.startsWith("Linux", ignoreCase = true) && secretServiceAnswers()) return Backend.SECRET_SERVICE
        val dir = env["COLTER_CREDENTIAL_FILE_STORE"]?.takeIf { it.isNotBlank() } ?: return Backend.NONE
        // A missing directory is created; it must then be writable, otherwise the store is
        // unavailable.
        return if (File(dir).let { it.isDirectory || it.mkdirs() } && File(dir).canWrite()) Backend.FILE else Backend.NONE
    }

    // A lookup of a missing item exits 1 with a live Secret Service and fails otherwise.
    private fun secretServiceAnswers(): Boolean = runCatching {
        val probe = run(listOf("secret-tool", "lookup", "service", storageNamespace, "account", "__probe__"))
        // Exit 0 means found and exit 1 with empty stderr means not found but the service
        // answered; anything else, such as an error message, means no usable service.
        probe.exitCode == 0 || (probe.exitCode == 1 && probe.stderr.isBlank())
    }.getOrDefault(false)

    /**
     * Reached only with the FILE backend, which detectBackend chose only when this variable was
     * set.
     */
    private fun fileStore(): File = File(checkNotNull(env["COLTER_CREDENTIAL_FILE_STORE"]), "$storageNamespace.credentials.json")

    private fun readFile(): Map<String, String> {
        val file = fileStore()
        if (!file.exists()) return emptyMap()
        return try {
            json.decodeFromString(mapSerializer, file.readText())
        } catch (failure: Exception) {
            // A corrupt file raises instead of reading as empty, so updateFile cannot overwrite
            // the remaining credentials with a map holding only the new entry.
            throw SecureCredentialStoreException("credential file store is unreadable", failure)
        }
    }

    private fun updateFile(change: (MutableMap<String, String>) -> Unit) = synchronized(fileLock) {
        val values = readFile().toMutableMap().also(change)
        val target = fileStore()
        val temp = File(target.parentFile, "${target.name}.tmp")
        try {
            // The temp file is created empty and restricted to its owner before the secret is
            // written; on filesystems without POSIX permissions that step is skipped.
            temp.writeText("")
            runCatching { Files.setPosixFilePermissions(temp.toPath(), PosixFilePermissions.fromString("rw-------")) }
            temp.writeText(json.encodeToString(mapSerializer, values))
            // The atomic move means readers see the old or the new file, never a partial one.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (failure: Exception) {
            temp.delete()
            throw SecureCredentialStoreException("credential file store could not be written", failure)
        }
    }

    private fun expectSuccess(result: ProcessResult, operation: String) {
        if (result.exitCode != 0) throw SecureCredentialStoreException("keychain $operation failed (exit ${result.exitCode})")
    }

    private fun unavailable(): Nothing = throw SecureCredentialStoreException("secure credential storage is unavailable")

    private data class ProcessResult(val exitCode: Int, val stdout: String, val stderr: String)

    private fun run(command: List<String>, stdin: String? = null): ProcessResult {
        val process = try {
            ProcessBuilder(command).start()
        } catch (failure: Exception) {
            throw SecureCredentialStoreException("keychain tool could not be started", failure)
        }
        // The stream is closed after writing, even with no input, so the tool sees end of input
        // and does not wait.
        process.outputStream.use { out -> if (stdin != null) out.write(stdin.toByteArray(Charsets.UTF_8)) }
        // Both output streams are drained on other threads so a full pipe cannot stall the tool
        // before waitFor returns.
        val stdout = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
        val stderr = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
        if (!process.waitFor(TOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            // A timed-out tool is killed before the error is raised.
            process.destroyForcibly()
            throw SecureCredentialStoreException("keychain tool timed out")
        }
        // join waits for the readers to reach end of stream after the process exits.
        return ProcessResult(process.exitValue(), stdout.join(), stderr.join())
    }

    // Quoting for the `security -i` command line: double quotes with backslash escapes.
    private fun quote(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private companion object {
        const val TOOL_TIMEOUT_SECONDS = 10L
        /**
         * Compact output keeps the credential file to one line of JSON.
         */
        val json = Json { prettyPrint = false }
        val mapSerializer = MapSerializer(String.serializer(), String.serializer())
    }
}
