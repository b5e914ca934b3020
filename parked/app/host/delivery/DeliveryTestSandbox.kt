package app.host.delivery

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID

class DeliveryTestSandbox(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary = ColterPathBoundary(),
) {

    /**
     * Computed once per instance; when the class is loaded from a directory rather than a JAR, a
     * fixed key is used instead of a content hash.
     */
    private val imageKey: String by lazy {
        val source =
            Path.of(DeliveryTestSandbox::class.java.protectionDomain.codeSource.location.toURI())
        if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            val bytes = Files.readAllBytes(ColterPathBoundary().requireOwned(source))
            deliveryHash(bytes)
        } else {
            "controlled-test-classpath"
        }
    }

    /**
     * The path depends on both the mission's base SHA and the host image key, so a different host
     * build gets a separate frozen platform.
     */
    fun platformRelative(run: DeliveryRun): String =
        "Artifacts/TestPlatform/${run.mission.sourceBaseSha}/$imageKey/manifest.json"

    fun freezeBundledPlatform(run: DeliveryRun, bundle: Path, runningJar: Path) {
        val owned = boundary.requireOwned(bundle)
        val manifest = boundary.requireOwned(owned.resolve(MANIFEST))
        require(Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS) && Files.size(manifest) <= 2_000_000) {
            "The standalone distribution has no bounded trusted test platform"
        }

        val original = deliveryJson.decodeFromString<DeliveryTestPlatform>(Files.readString(manifest))
        if (original.schemaVersion != 2) {
            throw DeliveryGate(
                DeliveryState.BLOCKED_EXTERNAL,
                "Compiled-source baseline provenance is required",
            )
        }
        require(original.artifacts.isNotEmpty())
        // Keys must be relative hash-named JAR paths under jars/, so resolving them cannot leave
        // the bundle or destination directory.
        require(original.artifacts.keys.all { relative ->
            relative.matches(Regex("jars/[0-9a-f]{64}-[A-Za-z0-9_.-]+\\.jar"))
        }) {
            "Bundled test artifacts must be exact hash-named relative JARs"
        }
        val runningHash = deliveryHash(Files.readAllBytes(boundary.requireOwned(runningJar)))
        // The main artifact's hash must equal the hash of the running JAR, tying the frozen
        // platform to this exact host build.
        require(runningHash == original.artifacts[original.mainArtifact]) {
            "The trusted platform does not bind the currently running host artifact"
        }

        val destination = boundary.requireOwned(
            store.root.resolve(platformRelative(run)).parent,
        )
        // Each bundle-relative path is mapped to its absolute frozen path, which is then
        // substituted into every classpath list below.
        val translated = original.artifacts.mapValues { (relative, hash) ->
            val source = boundary.requireOwned(owned.resolve(relative))
            require(
                Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) &&
                    deliveryHash(Files.readAllBytes(source)) == hash,
            ) {
                "The bundled compilation platform changed"
            }
            val target = boundary.requireOwned(destination.resolve(relative))
            Files.createDirectories(target.parent)
            // An existing target is left in place, but only if it still matches the manifest hash;
            // a replay therefore cannot overwrite a frozen JAR with different bytes.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                require(
                    Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) &&
                        deliveryHash(Files.readAllBytes(target)) == hash,
                )
            } else {
                // Copy into a pending file, verify and sync it, then move it into place atomically.
                val pending = boundary.requireOwned(
                    target.resolveSibling("${target.fileName}.${UUID.randomUUID()}.pending"),
                )
                try {
                    Files.copy(source, pending, StandardCopyOption.REPLACE_EXISTING)
                    require(deliveryHash(Files.readAllBytes(pending)) == hash)
                    FileChannel.open(pending, StandardOpenOption.WRITE).use { channel -> channel.force(true) }
                    // The hash is checked again on the copy, and the data is forced to disk before
                    // the move, so the target name only ever appears holding complete, verified
                    // bytes.
                    Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    // After a successful move the pending path no longer exists, so this cleans up
                    // only when a copy, check or sync failed.
                    Files.deleteIfExists(pending)
                }
            }
            target.toString()
        }
        val javaHome = Path.of(System.getProperty("java.home")).toRealPath().toString()
        val sandboxed = original.copy(
            javaHome = javaHome,
            runtimeClasspath = original.runtimeClasspath.map(translated::getValue),
            driverClasspath = original.driverClasspath.map(translated::getValue),
            compilerClasspath = original.compilerClasspath.map(translated::getValue),
            serializationPlugin = translated.getValue(original.serializationPlugin),
            mainArtifact = translated.getValue(original.mainArtifact),
            artifacts = original.artifacts.mapKeys { (relative, _) -> translated.getValue(relative) },
        )
        val relative = platformRelative(run)
        // On replay, the stored platform must equal the one just built, so a changed host, JDK
        // path or bundle fails here instead of being silently replaced.
        if (store.artifactExists(relative)) {
            require(deliveryJson.decodeFromString<DeliveryTestPlatform>(store.readArtifact(relative)) == sandboxed) {
                "Immutable platform identity changed on replay"
            }
        }
        store.saveArtifact(relative, deliveryJson.encodeToString(sandboxed))
        platform(run)
    }

    fun platform(run: DeliveryRun): DeliveryTestPlatform =
        readPlatform(run, platformRelative(run))

}

private const val MANIFEST = "manifest.json"
