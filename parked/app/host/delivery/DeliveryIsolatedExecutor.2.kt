package app.host.delivery

import app.host.session.ShellExecutionBoundary
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import kotlinx.serialization.encodeToString

// Runs a trusted Java entry point inside the isolated runtime: it prepares a job directory with
// immutable inputs, runs the child process under a controlled shell, verifies the inputs were not
// modified and records each step as an artifact.
internal class DeliveryIsolatedExecutor(
  private val store: DeliveryStore,
  private val boundary: ColterPathBoundary,
  private val afterPrepared: ((List<String>, Path) -> Unit)?,
) {
  fun execute(
    run: DeliveryRun,
    directory: Path,
    actual: List<String>,
    reads: List<Path>,
    shell: ShellExecutionBoundary,
    timeoutMs: Long,
  ): DeliverySandboxExecution {
    store.controls()
    val admitted = admittedRuntime()
    val client = client(admitted)
    reconcileAbandoned(run, admitted, client, shell)
    val owned = boundary.requireOwned(directory)
    require(
      Files.isDirectory(owned, LinkOption.NOFOLLOW_LINKS) &&
        actual.firstOrNull() == Path.of(System.getProperty("java.home")).toRealPath().resolve("bin/java").toString()
    ) { "Only a canonical Java compiler or exact trusted driver may enter the isolated runtime" }
    val entry = actual.firstOrNull { it in ENTRIES }
    require(entry != null && actual.count { it in ENTRIES } == 1)
    require(timeoutMs in 1000..3_600_000) { "An isolated process requires a bounded positive runtime budget" }
    // A random UUID is part of the hash input, so repeating the same run and command still gives a
    // fresh job key; 32 hex characters of the digest are kept.
    val key = deliveryHash("${run.id}\u001e${actual.joinToString("\u001e")}\u001e${UUID.randomUUID()}").take(32)
    val job = boundary.requireOwned(
      store.root.resolve("State/Isolation/jobs/$key")
    )
    // Each job directory belongs to exactly one invocation; an existing path, even a dangling
    // link, is refused rather than reused.
    require(!Files.exists(job, LinkOption.NOFOLLOW_LINKS)) {
      "An invocation cannot reuse another durable job identity"
    }
    val control = Files.createDirectories(boundary.requireOwned(job.resolve("control")))
    Files.setPosixFilePermissions(control, PosixFilePermissions.fromString("rwx------"))
    val parent = ProcessHandle.current()
    val ownership = DeliveryIsolatedOwnership(
      1,
      admitted,
      run.id,
      key,
      parent.pid(),
      parent.info().startInstant()
        .orElseThrow { IllegalStateException("Native process start identity is required") }.toString(),
    )
    // The ownership record, holding the parent pid and its start instant, is saved before any
    // container work begins, so a later reconcile can tell whose job this was even after a crash.
    store.saveArtifact(
      "Artifacts/${run.id}/container-ownership-$key.json",
      deliveryJson.encodeToString(DeliveryIsolatedOwnership.serializer(), ownership),
    )
    var cleanupConfirmed = false
    try {
      val inputs = Files.createDirectories(boundary.requireOwned(job.resolve("inputs")))
      Files.setPosixFilePermissions(inputs, PosixFilePermissions.fromString("rwxr-xr-x"))
      val work = Files.createDirectories(boundary.requireOwned(job.resolve("work")))
      Files.setPosixFilePermissions(work, PosixFilePermissions.fromString("rwxrwxrwx"))
      // Duplicates are dropped before the 192 limit is counted, so listing the same jar twice uses
      // one slot.
      require(reads.isNotEmpty() && reads.distinct().size <= 192)
      var inputBytes = 0L
      val translated = linkedMapOf<String, String>()
      reads.distinct().forEach { path ->
        store.controls()
        val original = boundary.requireOwned(path)
        require(
          Files.isRegularFile(original, LinkOption.NOFOLLOW_LINKS) &&
            original.fileName.toString().endsWith(".jar") && Files.size(original) in 1..100_000_000L
        )
        inputBytes += Files.size(original)
        // The running total caps the sum of all inputs at 1 GB; for example, ten jars of 100 MB
        // each exactly reach the limit.
        require(inputBytes <= 1_000_000_000L) { "Isolated immutable input budget exceeded" }
        val hash = deliveryHash(Files.readAllBytes(original))
        // The name starts with the content hash, so two jars with the same file name but different
        // bytes land in different slots, and same-content jars share one slot.
        val name = "$hash-${original.fileName}"
        require(name.matches(Regex("[0-9a-f]{64}-[A-Za-z0-9_.-]+\\.jar")))
        val target = boundary.requireOwned(inputs.resolve(name))
        // A slot that already exists is accepted only when its bytes hash to the same value;
        // otherwise the require fails.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
          require(
            Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) &&
              deliveryHash(Files.readAllBytes(target)) == hash
          )
        } else {
          Files.copy(original, target)
          // Copies are made read-only, and after the run they are hashed again against the host
          // originals.
          Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("r--r--r--"))
        }
        translated[original.toString()] = "/inputs/$name"
      }
      val nativeInputs =
        if (entry == "app.host.delivery.DeliveryGeneratedJunitMain") {
          prepareSqliteInputs(reads, inputs, run.id, key)
        } else {
          emptyMap()
        }
      val child = isolatedChild(actual, owned, translated)
      if (entry == "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler") {
        copyTree(owned.resolve("source"), work.resolve("source"), sources = true)
        val classes = Files.createDirectories(boundary.requireOwned(work.resolve("classes")))
        Files.setPosixFilePermissions(classes, PosixFilePermissions.fromString("rwxrwxrwx"))
      }
      if (entry == "app.host.delivery.DeliveryGeneratedJunitMain") {
        // A stale report is deleted first, so a junit.json left by an earlier run can never pass
        // as the result of this run.
        Files.deleteIfExists(boundary.requireOwned(owned.resolve("junit.json")))
      }
      val command = containerCommand(store.root, admitted, run.id, key, child, timeoutMs)
      store.saveArtifact(
        "Artifacts/${run.id}/container-execution-start-$key.json",
        deliveryJson.encodeToString(
          DeliveryIsolatedExecutionStart.serializer(),
          DeliveryIsolatedExecutionStart(admitted, command, deliveryNow()),
        ),
      )
      afterPrepared?.invoke(command, control)
      val result = try {
        when (
          val executed = shell.runControlledDeliveryTest(control.toFile(), command, control.toFile(), timeoutMs)
        ) {
          is ShellExecutionBoundary.Result.Ok -> executed.value
          is ShellExecutionBoundary.Result.Failure -> {
            store.saveArtifact(
              "Artifacts/${run.id}/container-execution-failure-$key.json",
              deliveryJson.encodeToString(
                mapOf(
                  "code" to executed.code,
                  "message" to executed.message,
                  "observedAt" to deliveryNow(),
                )
              ),
            )
            // A shell-level failure is recorded and reported as retryable; it is different from a
            // nonzero exit code, which is returned in the result.
            throw DeliveryGate(
              DeliveryState.FAILED_RETRYABLE,
              "Isolated generated process failed: ${executed.code}: ${executed.message}",
              true,
            )
          }
        }
      } catch (interrupted: InterruptedException) {
        // Clears the interrupt flag so the artifact write below is not cut short by the pending
        // interrupt; the flag is restored afterwards and the original exception rethrown.
        val restore = Thread.interrupted()
        try {
          store.saveArtifact(
            "Artifacts/${run.id}/container-execution-interrupted-$key.json",
            deliveryJson.encodeToString(
              mapOf(
                "observedAt" to deliveryNow(),
                "disposition" to "INTERRUPTED",
              )
            ),
          )
        } finally {
          if (restore) Thread.currentThread().interrupt()
        }
        throw interrupted
      } finally {
        // Cleanup happens before the input hashes are compared, so the check never runs while the
        // isolated process may still be touching the inputs.
        cleanup(ownership, client, shell)
        cleanupConfirmed = true
      }
      // Admitted inputs must be byte-identical after the isolated run.
      translated.forEach { (original, guest) ->
        val copied = boundary.requireOwned(
          inputs.resolve(guest.substringAfter("/inputs/"))
        )
        if (deliveryHash(Files.readAllBytes(copied)) !=
          deliveryHash(Files.readAllBytes(Path.of(original)))
        ) {
          throw IllegalArgumentException("Isolated execution modified an immutable admitted artifact")
        }
      }
      nativeInputs.forEach { (path, expected) ->
        if (deliveryHash(Files.readAllBytes(path)) != expected) {
          throw IllegalArgumentException(
            "Isolated execution modified an immutable SQLite native input"
          )
        }
      }
      if (entry == "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler" && result.exitCode == 0) {
        // Compiled classes replace the owned classes directory only after a successful compile, so
        // a failed compile leaves the previous output in place.
        resetTree(owned.resolve("classes"))
        copyTree(work.resolve("classes"), owned.resolve("classes"), sources = false)
      }
      if (entry == "app.host.delivery.DeliveryGeneratedJunitMain") {
        val report = boundary.requireOwned(work.resolve("junit.json"))
        if (result.exitCode == 0 && !Files.isRegularFile(report, LinkOption.NOFOLLOW_LINKS)) {
          // The receipt is saved before the gate is thrown, so the execution that produced no
          // report is still on record.
          store.saveArtifact(
            "Artifacts/${run.id}/container-execution-$key.json",
            deliveryJson.encodeToString(
              DeliveryIsolatedExecutionReceipt(
                admitted,
                command,
                result,
                deliveryNow(),
              )
            ),
          )
          throw DeliveryGate(
            DeliveryState.BLOCKED_INTERNAL,
            "Generated process exited successfully without a trusted JUnit report",
          )
        }
        if (Files.isRegularFile(report, LinkOption.NOFOLLOW_LINKS)) {
          // A report larger than 256,000 bytes is rejected and is not copied back.
          require(Files.size(report) <= 256_000)
          Files.copy(report, boundary.requireOwned(owned.resolve("junit.json")), StandardCopyOption.REPLACE_EXISTING)
        }
      }
      store.saveArtifact(
        "Artifacts/${run.id}/container-execution-$key.json",
        deliveryJson.encodeToString(
          DeliveryIsolatedExecutionReceipt(
            admitted,
            command,
            result,
            deliveryNow(),
          )
        ),
      )
      return DeliverySandboxExecution(command = command, result = result)
    } finally {
      // The interrupt flag is cleared here too, so the ended marker, cleanup and reclaim run even
      // when the thread was interrupted, then set again on exit.
      val interrupted = Thread.interrupted()
      try {
        store.saveArtifact(
          "Artifacts/${run.id}/container-host-execution-ended-$key.json",
          deliveryJson.encodeToString(
            mapOf(
              "disposition" to "HOST_EXECUTION_ENDED",
              "observedAt" to deliveryNow(),
            )
          ),
        )
        // Cleanup runs at most once on the normal path; it repeats here only when setup threw
        // before the inner finally was reached.
        if (!cleanupConfirmed) cleanup(ownership, client, shell)
        reclaim(ownership)
      } finally {
        if (interrupted) Thread.currentThread().interrupt()
      }
    }
  }
}
