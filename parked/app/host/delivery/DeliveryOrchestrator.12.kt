package app.host.delivery

import java.nio.file.Files
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class DeliveryOrchestrator(private val store: DeliveryStore) {

    // Rebuilds the parent run's failed-test feedback, checking each failure against its
    // recorded repair feedback and its isolated execution receipts.
    private fun retainedFailedExecutionFeedback(parent: DeliveryRun): String {
        // Only letters, digits and hyphens, 1 to 128 characters, so the id cannot add path
        // separators or dots when placed in the artifact and run paths below.
        require(parent.id.matches(Regex("[A-Za-z0-9-]{1,128}")))
        // The range is inclusive: with repairCount 2, attempts 0, 1 and 2 are checked. The
        // artifact name hashes the command parts joined with the record separator, then adds the
        // attempt number.
        val failures = (0..parent.repairCount).flatMap { attempt ->
            parent.mission.contract.testCommands.mapNotNull { command ->
                val ref = "Artifacts/${parent.id}/test-${deliveryHash(command.joinToString("\u001e"))}-$attempt.json"
                if (!store.artifactExists(ref)) return@mapNotNull null
                val text = store.readArtifact(ref)
                val decoded = deliveryJson.decodeFromString<DeliveryConfinedTestResult>(text)
                require(decoded.requestedCommand == command)
                if (decoded.exitCode == 0) return@mapNotNull null
                require(decoded.exitCode == 1 && decoded.outputs.isNotEmpty() &&
                    decoded.executedCommands.size == decoded.outputs.size)
                // This matches the tail that diagnosticFeedback writes, so the check below finds
                // it in feedback built earlier from this same artifact.
                val bound = "full artifact=$ref; sha256=${deliveryHash(text)}"
                // Feedback from a non-final attempt is stored as the next attempt's repair
                // feedback. The final attempt's feedback is the blocker reason, and a missing
                // blocker gives an empty string, which fails the check.
                val source = if (attempt < parent.repairCount) {
                    store.readArtifact("Runs/${parent.id}/repair-feedback-${attempt + 1}.json")
                } else parent.blocker?.reason.orEmpty()
                require(bound in source) { "Inherited failures must retain original hash-bound diagnostic provenance" }
                Triple(decoded, ref, deliveryHash(text))
            }
        }
        // Across all attempts there must be between one and three failed test results.
        require(failures.isNotEmpty() && failures.size <= 3)
        val records = Files.list(store.root.resolve("Artifacts/${parent.id}")).use { stream ->
            stream.filter(::isFailedExecutionArtifact).toList()
        }
        require(records.size in 1..512)
        val receipts = records.map { deliveryJson.decodeFromString<DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt>(store.readArtifact("Artifacts/${parent.id}/${it.fileName}")) }
        // Each executed command and output pair must match exactly one receipt. A missing or
        // duplicated receipt fails.
        failures.forEach { (test) -> test.executedCommands.zip(test.outputs).forEach { (command, output) ->
            require(receipts.count { it.command == command && it.output == output } == 1) {
                "Inherited diagnostics require every exact original compiler and generated-test execution"
            }
        } }
        return failures.joinToString("\n") { (test, ref, hash) -> diagnosticFeedback(test, ref, hash) }
    }

    // Rebuilds the parent run's compiler failure feedback from its single compile command.
    private fun retainedCompilerFeedback(parent: DeliveryRun): String {
        // single throws if there are zero or several compile commands.
        val compilerCommand = parent.mission.contract.testCommands.single { command -> command.any { it.endsWith(":compileKotlin") } }
        // Only attempt 0 is read here.
        val ref = "Artifacts/${parent.id}/test-${deliveryHash(compilerCommand.joinToString("\u001e"))}-0.json"
        val text = store.readArtifact(ref)
        val failed = deliveryJson.decodeFromString<DeliveryConfinedTestResult>(text)
        require(failed.requestedCommand == compilerCommand && failed.executedCommands.size == 1 &&
            failed.outputs.size == 1 && failed.exitCode == 1 &&
            failed.outputs.single().exitCode == 1 && failed.summary == null &&
            failed.executedCommands.single().contains("org.jetbrains.kotlin.cli.jvm.K2JVMCompiler") &&
            failed.outputs.single().stderrRedacted.orEmpty().contains("error:")) {
            "Inherited compiler context requires the sole original failed compiler, not successful or generated test execution"
        }
        require(parent.id.matches(Regex("[A-Za-z0-9-]{1,128}")))
        val records = Files.list(store.root.resolve("Artifacts/${parent.id}")).use { stream ->
            stream.filter(::isCompilerArtifact).toList()
        }
        require(records.size in 1..512)
        val receipts = records.map {
            deliveryJson.decodeFromString<DeliveryIsolatedExecutor.DeliveryIsolatedExecutionReceipt>(
                store.readArtifact("Artifacts/${parent.id}/${it.fileName}")
            )
        }
        require(receipts.count { it.command == failed.executedCommands.single() && it.output == failed.outputs.single() } == 1) {
            "Inherited compiler output must retain its exact isolated native execution binding"
        }
        return diagnosticFeedback(failed, ref, deliveryHash(text))
    }

    private fun testFeedback(run: DeliveryRun, receipt: DeliveryTestReceipt): String {
        val artifact = java.nio.file.Path.of(receipt.artifactPath)
        val ref = store.root.relativize(artifact).toString()
        require(artifact.isAbsolute && ref.startsWith("Artifacts/${run.id}/")) {
            "Repair diagnostics must remain in the exact current run's artifact directory"
        }
        val text = store.readArtifact(ref)
        // The hash is checked before decoding, so only the exact receipted bytes are parsed.
        require(deliveryHash(text) == receipt.artifactHash) {
            "Repair diagnostics must come from the exact current native test artifact"
        }
        val decoded = deliveryJson.decodeFromString<DeliveryConfinedTestResult>(text)
        require(decoded.requestedCommand == receipt.command &&
            decoded.executedCommands == receipt.executedCommands &&
            decoded.summary == receipt.summary && decoded.exitCode == receipt.exitCode) {
            "Repair diagnostics must match the exact native command, executed commands, summary and exit"
        }
        return diagnosticFeedback(decoded, ref, receipt.artifactHash)
    }

    /**
     * Stderr is cut to 6,000 characters and the other fields to 1,000 each. The artifact ref and
     * hash always end the string.
     */
    private fun diagnosticFeedback(decoded: DeliveryConfinedTestResult, ref: String, hash: String): String =
        "native diagnostics=exitCode=${decoded.exitCode}; " +
            "stderr=${decoded.outputs.mapNotNull { it.stderrRedacted }.filter(String::isNotBlank).joinToString("\n").take(6_000)}; " +
            "failures=${decoded.summary?.failures.orEmpty().joinToString("\n").take(1_000)}; " +
            "stdout=${decoded.outputs.mapNotNull { it.stdoutRedacted }.filter(String::isNotBlank).joinToString("\n").take(1_000)}; " +
            "summary=${deliveryJson.encodeToString<DeliveryExecutedTestSummary?>(decoded.summary).take(1_000)}; " +
            "command=${decoded.requestedCommand}; full artifact=$ref; sha256=$hash"

}
