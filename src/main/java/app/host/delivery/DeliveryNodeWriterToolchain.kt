/*
 * Describes a pinned Node 22 and npm install under the Homebrew prefixes, with expected SHA-256
 * digests of its files, package manifest and lockfile. The init block checks only the form of
 * these strings; verify checks the live filesystem, so a deserialized instance must still be
 * verified. verify throws on any drift and otherwise returns the pinned path-to-digest map.
 */
package app.host.delivery

import app.host.session.GitService
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryNodeWriterToolchain(
    val nodeBinary: String,
    val nodeVersion: String,
    val npmCli: String,
    val readRoots: List<String>,
    val fileHashes: Map<String, String>,
    val cache: String,
    val packageJsonSha256: String,
    val lockfileSha256: String
) {
    init {
        // normalize must leave each path unchanged, so "/opt/homebrew/opt/../x" is rejected.
        // "v22.11.0" passes the version pattern and "v20.1.0" fails. The size starts at 2 because
        // node and npm-cli.js must both be keys.
        require(
            nodeVersion.matches(Regex("""v22\.[0-9]+\.[0-9]+""")) &&
                Path.of(nodeBinary).fileName.toString() == "node" &&
                Path.of(npmCli).fileName.toString() == "npm-cli.js" &&
                nodeBinary in fileHashes && npmCli in fileHashes &&
                fileHashes.size in 2..10_000 &&
                readRoots.isNotEmpty() &&
                (readRoots + fileHashes.keys).all {
                    (
                        it.startsWith("/opt/homebrew/Cellar/") ||
                            it.startsWith("/opt/homebrew/opt/")
                    ) && Path.of(it).isAbsolute &&
                        Path.of(it).normalize().toString() == it
                } &&
                (fileHashes.values + listOf(packageJsonSha256, lockfileSha256)).all {
                    SHA256.matches(it)
                }
        ) {
            "Attachment validation requires an exact installed Node 22/npm toolchain and locked manifests"
        }
    }

    fun verify(store: DeliveryStore): Map<String, String> {
        val boundary = store.ownershipBoundary
        val cacheDirectory = Path.of(cache)
        boundary.requireOwned(cacheDirectory)
        require(
            Files.isExecutable(Path.of(nodeBinary)) &&
                Files.isRegularFile(Path.of(npmCli), LinkOption.NOFOLLOW_LINKS)
        )
        readRoots.forEach {
            // Resolves symlinks, since the prefix test in init sees only the string form.
            val real = Path.of(it).toRealPath()
            require(
                real.startsWith(Path.of("/opt/homebrew/Cellar")) ||
                    real.startsWith(Path.of("/opt/homebrew/opt"))
            ) { "A pinned Node read root escaped public tooling: $it" }
        }
        fileHashes.forEach { (path, expected) ->
            val candidate = Path.of(path)
            // With NOFOLLOW_LINKS, a symlinked entry fails, and the size bound is checked before
            // hashing.
            require(
                Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS) &&
                    Files.size(candidate) in 0..500_000_000L &&
                    GitService.fileSha256(candidate.toFile()) == expected
            ) { "Pinned Node/npm toolchain changed: $path" }
        }
        return fileHashes
    }

    companion object {
        /**
         * Lowercase hex only, so an uppercase digest fails the init check.
         */
        private val SHA256 = Regex("""[0-9a-f]{64}""")
    }
}
