package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarFile

class DeliveryTestSandbox(private val boundary: ColterPathBoundary) {
    private companion object {
        private const val MaxJarBytes = 64L * 1024 * 1024
        private const val MaxExecutedTestReportBytes = 256_000L
    }

internal fun requireRetainedCompilerSource(
        run: DeliveryRun,
        directory: Path,
        snapshot: DeliverySourceSnapshot,
    ): List<String> = requireRetainedSource(run, directory, snapshot, compiled = false, summary = null)

    private fun requireRetainedSource(
        run: DeliveryRun,
        directory: Path,
        snapshot: DeliverySourceSnapshot,
        compiled: Boolean,
        summary: DeliveryExecutedTestSummary?,
    ): List<String> {
        snapshot.requireScope(run.mission.contract.scopePaths)
        val source = boundary.requireOwned(directory.resolve("source"))
        val report = boundary.requireOwned(directory.resolve("junit.json"))
        require(Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS))
        // With no executed-test summary, a junit.json must be absent; with one, the stored report
        // must decode to that same summary.
        if (summary == null) require(!Files.exists(report, LinkOption.NOFOLLOW_LINKS))
        else {
            require(
                Files.isRegularFile(report, LinkOption.NOFOLLOW_LINKS) &&
                    Files.size(report) <= MaxExecutedTestReportBytes &&
                    deliveryJson.decodeFromString<DeliveryExecutedTestSummary>(Files.readString(report)) == summary,
            )
        }
        val expected = run.mission.contract.scopePaths.map { path ->
            require(
                path.startsWith("services/host/src/main/kotlin/app/host/") ||
                    path.startsWith("services/host/src/test/kotlin/app/host/"),
            )
            // Scope paths drop their module prefix, e.g.
            // services/host/src/main/kotlin/app/host/A.kt is retained as source/app/host/A.kt.
            val file = boundary.requireOwned(source.resolve(path.substringAfter("/kotlin/")))
            require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && Files.size(file) <= 200_000L)
            val bytes = Files.readAllBytes(file)
            snapshot.requireBytes(path, bytes)
            val relative = path.substringAfter("/kotlin/")
            val expectedPackage = relative.substringBeforeLast('/').replace('/', '.')
            // The declared package must match the file's directory below kotlin/.
            require(Regex("(?m)^package\\s+" + Regex.escape(expectedPackage) + "\\s*$").containsMatchIn(String(bytes)))
            file
        }
        val actual = Files.walk(source).use { paths ->
            paths.map(boundary::requireOwned).filter { file ->
                !Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)
            }.toList()
        }
        // Comparing sizes as well as sets rejects any extra file in source, including one that
        // resolves to the same path as an expected file.
        require(actual.toSet() == expected.toSet() && actual.size == expected.size) {
            "Retained compiler copies must contain only the complete original frozen source"
        }
        val classes = boundary.requireOwned(directory.resolve("classes"))
        // The classes directory is non-empty exactly when compilation succeeded, so leftover
        // output after a failure is rejected.
        require(
            Files.isDirectory(classes, LinkOption.NOFOLLOW_LINKS) &&
                Files.list(classes).use { it.findAny().isPresent } == compiled,
        ) { "Retained class output must reflect actual successful or failed compilation" }
        return expected.map(Path::toString)
    }

    private fun requireRetainedClasses(directory: Path, compiled: Path) {
        require(
            Files.isRegularFile(compiled, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(compiled) in 1..MaxJarBytes,
        )
        val classes = boundary.requireOwned(directory.resolve("classes"))
        val files = Files.walk(classes).use { paths ->
            paths.map(boundary::requireOwned).filter { file ->
                !Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)
            }.toList()
        }
        // Caps the walk at 4096 files so a huge output tree is refused before any hashing.
        require(files.isNotEmpty() && files.size <= 4096)
        val expected = files.associate { file ->
            require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && Files.size(file) <= MaxJarBytes)
            // Keys use forward slashes so they match jar entry names on any platform.
            classes.relativize(file).toString().replace('\\', '/') to deliveryHash(Files.readAllBytes(file))
        }
        var total = 0L
        JarFile(compiled.toFile()).use { jar ->
            val entries = jar.entries().asSequence().toList()
            // The jar must mirror the classes directory exactly: same count, same names, and no
            // duplicate entry names that a name set would hide.
            require(
                entries.size == expected.size &&
                    entries.map(JarEntry::getName).toSet() == expected.keys &&
                    entries.map(JarEntry::getName).distinct().size == entries.size,
            )
            entries.forEach { entry ->
                require(
                    !entry.isDirectory && entry.size in 1..MaxJarBytes &&
                        entry.name.let { it.startsWith("app/host/") || it.startsWith("META-INF/") },
                )
                // addExact throws on Long overflow instead of wrapping, and the running total caps
                // the whole archive's uncompressed content at MaxJarBytes.
                total = Math.addExact(total, entry.size)
                require(total <= MaxJarBytes)
                // Reads one byte beyond the declared size so an entry whose stream holds more data
                // than its header claims fails the length check below.
                val bytes = jar.getInputStream(entry).use { it.readNBytes((entry.size + 1).toInt()) }
                require(bytes.size.toLong() == entry.size && deliveryHash(bytes) == expected.getValue(entry.name))
            }
        }
    }
}
