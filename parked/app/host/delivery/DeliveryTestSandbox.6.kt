package app.host.delivery

import app.host.session.ProcessExecution
import app.host.session.ShellExecutionBoundary
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

internal class DeliveryTestSandbox(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary,
) {
    // Swaps the baseline main and test jars for copies pruned of the scoped sources.
    private fun scopedPlatform(run: DeliveryRun, platform: DeliveryTestPlatform, hash: String, prune: (Path, Path, Set<String>, ColterPathBoundary) -> Path): DeliveryTestPlatform {
        // Scope entries are reduced to their path below "/kotlin/", so main and test sources share
        // one key space for pruning.
        val scope = run.mission.contract.scopePaths.map { it.substringAfter("/kotlin/") }.toSet()
        // single throws unless exactly one baseline tests jar is on the runtime classpath.
        val tests = platform.runtimeClasspath.single { Path.of(it).fileName.toString().endsWith("-delivery-baseline-tests.jar") }
        val selectedTests = run.mission.contract.scopePaths.filter { it.startsWith("services/host/src/test/kotlin/") }.map { it.substringAfter("/kotlin/") }.toSet()
        // Each test class named by a frozen test command must either be recompiled from scope or
        // already hashed in the baseline's source set, so pruning can never drop a test that a
        // command still runs.
        require(run.mission.contract.testCommands.flatMap { DeliveryMissionCompiler.frozenTestCommand(it).classes }.distinct().all { DeliveryBaselinePruner.testSource(Path.of(tests), it).let { source -> source in selectedTests || "services/host/src/test/kotlin/$source" in platform.sourceHashes } }) { "Every selected test must be scoped for recompilation or retained from the exact verified immutable baseline" }
        // Pruned jars are written per run and hash, and the main and test copies get distinct
        // names so neither overwrites the other.
        val replacements = listOf(platform.mainArtifact, tests).associateWith { original ->
            prune(Path.of(original), store.root.resolve("Artifacts/${run.id}/baseline-$hash-${if (original == platform.mainArtifact) "main" else "tests"}.jar"), scope, boundary).toString()
        }
        return platform.copy(
            runtimeClasspath = platform.runtimeClasspath.map { replacements[it] ?: it },
            mainArtifact = replacements.getValue(platform.mainArtifact),
            artifacts = platform.artifacts - replacements.keys + replacements.values.associateWith { deliveryHash(Files.readAllBytes(Path.of(it))) },
        )
    }

    fun requireSafeExecution(run: DeliveryRun, platform: DeliveryTestPlatform, shell: app.host.session.ShellExecutionBoundary) {
        store.controls()
        val directory = temporaryDirectory(run, listOf("trusted-process-isolation-admission"))
        Files.createDirectories(directory)
        val canary = directory.toFile()
        shell.withDeliveryProcessCanary(canary) { pid ->
            val identity = ProcessExecution.canaryIdentity(directory.toFile(), pid)
            val child = ProcessExecution.processTreeForTrustedDeliveryBaseline()
                .firstOrNull { it.ppid == pid && it.command.contains("sleep 3600" ) }?.pid ?: error("Isolation canary child is unavailable")
            store.controls()
            // The pid written to the process-canary file must be the one the shell reports, so a
            // reused or swapped canary process fails the check instead of being probed.
            check(Files.readAllLines(directory.resolve("process-canary")).singleOrNull()?.toLongOrNull() == pid) { "Isolation canary identity changed" }
            store.requireRun(run.id, run.operationId)
            val probe = boundary.canary
            val command = java(platform, directory) + listOf("-cp", platform.runtimeClasspath.joinToString(File.pathSeparator), DeliveryTestCanary::class.java.name)
            val sandbox = prepareSandbox(run, platform, setOf(probe), emptySet(), "isolation-${run.id}", additionalWritableLeaves = setOf(Path.of("build/test-results/test")))
            shell.withDeliveryProcessCanary(directory.toFile()) { validPid ->
                check(ProcessExecution.canaryIdentity(directory.toFile(), validPid) == identity) { "Isolation canary identity changed" }
                // The child found earlier must still exist and its parent must no longer be the
                // canary pid, which shows the descendant left the canary's direct parentage.
                check(ProcessExecution.processTreeForTrustedDeliveryBaseline().any { descendant -> descendant.pid == child && descendant.ppid != pid }) { "Isolation canary descendant became rooted outside its process group" }
                // Output is read only up to the first READY line, and the check that follows fails
                // if the sandboxed start throws before any output.
                val sandboxed = ProcessExecution.startSandbox(command, sandbox).inputStream.bufferedReader().useLines { output -> output.takeWhile { "READY:" !in it }.toList(); true }
                store.requireRun(run.id, run.operationId)
                check(sandboxed)
                sandboxed
            }
            // The extra rule allows reads and writes only under the canary directory, and
            // backslashes and quotes are escaped so the canonical path cannot end the quoted
            // profile string early.
            val profile = listOf(sandbox.policy, "(deny default)\n", "(allow file-read* file-write* (subpath \"${directory.toFile().canonicalPath.replace("\\", "\\\\").replace("\"", "\\\"")}\"))\n")
            try {
                // Reaching READY here means the hidden read-only run saw the canary, and the error
                // turns that into a failure; the catch also swallows that error, so a failed start
                // and a detected exposure both end silently.
                check(ProcessExecution.startHiddenReadOnly(command, profile).inputStream.bufferedReader().useLines { "READY:" in it.toList() })
                error("Sandbox exposed the trusted process descriptor canary")
            } catch (e: Exception) { Unit }
        }
    }
    fun compilerCommand(run: DeliveryRun, directory: Path, platform: DeliveryTestPlatform, snapshot: DeliverySourceSnapshot): List<String> {
        snapshot.requireScope(run.mission.contract.scopePaths)
        val sources = boundary.requireOwned(directory.resolve("source"))
        val output = boundary.requireOwned(directory.resolve("classes"))
        // Both output trees are cleared before use so files from an earlier compile cannot leak
        // into this build.
        resetCompilerDirectory(sources)
        resetCompilerDirectory(output)
        Files.createDirectories(sources)
        Files.createDirectories(output)
        require(config.ownsExecution(run)) { "Compilation source belongs to another operation" }
        val repository = boundary.requireOwned(Path.of(if (config.operationPolicy == null) config.repositoryPath else run.mission.worktree))
        val inputs = run.mission.contract.scopePaths.filter { it.endsWith(".kt") }.map { relative ->
            require(relative.startsWith("services/host/src/main/kotlin/app/host/") || relative.startsWith("services/host/src/test/kotlin/app/host/")) { "Only bounded host Kotlin source has a confined compiler" }
            val path = boundary.sourcePath(repository, relative)
            val expected = snapshot.files.getValue(relative)
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                // A file missing from the worktree is accepted only when the snapshot froze it as
                // missing; it then adds no compiler input.
                require(expected.sha256 == "MISSING") { "Frozen compilation source disappeared" }; null
            } else {
                require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                val bytes = Files.readAllBytes(path)
                // Bytes are hashed again at copy time, so a source edited after the snapshot was
                // tested is rejected.
                require(deliveryHash(bytes) == expected.sha256) { "Compilation input differs from the tested source snapshot" }
                DeliveryWorkerRuntime.requireKotlinSourcePackages(listOf(DeliverySourceChange(relative, expected.sha256, bytes.toString(Charsets.UTF_8))))
                val target = boundary.requireOwned(sources.resolve(relative.substringAfter("/kotlin/")))
                Files.createDirectories(target.parent); Files.write(target, bytes); target.toString()
            }
        }.filterNotNull()
        // All scoped Kotlin files may be frozen as missing; compiling with no sources is refused.
        require(inputs.isNotEmpty()) { "A confined Kotlin build needs actual frozen source" }
        return compilerArguments(directory, platform, inputs)
    }
    private fun compilerArguments(directory: Path, platform: DeliveryTestPlatform, sources: List<String>) = java(platform, directory) + listOf("-cp", platform.compilerClasspath.joinToString(File.pathSeparator), "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "-no-stdlib", "-no-reflect", "-jvm-target", "21", "-classpath", platform.runtimeClasspath.joinToString(File.pathSeparator), "-Xfriend-paths=${platform.mainArtifact}", "-Xplugin=${platform.serializationPlugin}", "-d", directory.resolve("classes").toString()) + sources

}
