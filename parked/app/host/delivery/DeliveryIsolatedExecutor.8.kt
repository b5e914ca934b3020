package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

class DeliveryIsolatedExecutor {
  companion object {
    private fun requireEndedInvocation(
      owner: DeliveryIsolatedOwnership,
      receipt: DeliveryIsolatedExecutionReceipt,
      artifacts: Map<String, String>
    ) {
      for ((kind, disposition) in listOf(
        "host-execution-ended" to "HOST_EXECUTION_ENDED",
        "job-reclaimed" to "EPHEMERAL_INPUTS_AND_COMPILER_STATE_REMOVED"
      )) {
        // Each lifecycle tombstone must exist (getValue throws otherwise), carry its exact
        // disposition, and be observed no earlier than the execution receipt.
        val tombstone = deliveryJson.decodeFromString<Map<String, String>>(artifacts.getValue("container-$kind-${owner.key}.json"))
        require(
          tombstone["disposition"] == disposition &&
            Instant.parse(checkNotNull(tombstone["observedAt"])) >= Instant.parse(receipt.observedAt)
        ) { "An isolated invocation must retain its exact ended and reclaimed lifecycle" }
      }
      val observation = deliveryJson.decodeFromString<ToolOutputDto>(
        artifacts.getValue("container-cleanup-observation-${owner.key}.json")
      )
      val container = cleanupContainerId(observation, owner.configuration, owner.runId, owner.key)
      val cleanup = artifacts["container-cleanup-${owner.key}.json"]?.let { deliveryJson.decodeFromString<ToolOutputDto>(it) }
      // A cleanup receipt is optional only when the observation yields no container for this
      // owner.
      require(!(container != null && cleanup == null)) { "Observed containers need an exact cleanup receipt" }
      if (cleanup != null) {
        // A container that is already gone counts as removed.
        require(cleanup.exitCode == 0 || cleanup.stderrRedacted.orEmpty().contains("No such container")) {
          "Container removal was not confirmed"
        }
      }
      // Recovery is optional, but when present it must match the disposition and not predate the
      // receipt.
      artifacts["container-recovery-${owner.key}.json"]?.let {
        val recovery = deliveryJson.decodeFromString<Map<String, String>>(it)
        require(
          recovery["disposition"] == "ABANDONED_OWNER_RECOVERED" &&
            Instant.parse(checkNotNull(recovery["observedAt"])) >= Instant.parse(receipt.observedAt)
        ) { "Recovery must retain its canonical ended-invocation disposition" }
      }
    }

    // Maps a host path of an admitted input to its location inside the isolated container.
    private fun translateIsolatedPath(translated: Map<String, String>, directory: Path, value: String): String =
      when {
        // Exact admitted inputs win over the directory rule, so a translated path is never rebased
        // under /work.
        translated.containsKey(value) -> translated.getValue(value)
        value == directory.toString() -> "/work"
        else -> {
          // The trailing slash stops a sibling such as "/tmp/dir2" from passing as inside
          // "/tmp/dir"; e.g. "/tmp/dir/a/b.txt" becomes "/work/a/b.txt".
          require(value.startsWith("$directory/")) { "An isolated command path is not an exact admitted input" }
          "/work/" + directory.relativize(Path.of(value))
        }
      }

    private fun isolatedChildArgument(translated: Map<String, String>, directory: Path, value: String): CharSequence =
      translateIsolatedPath(translated, directory, value)

    private fun preGenerationInputPath(platform: DeliveryTestPlatform, path: String): CharSequence {
      val hash = platform.artifacts.getValue(path)
      // Only jars recorded with a 64-character lowercase hex hash are accepted, so the mount name
      // cannot carry path separators from the hash.
      require(hash.matches(Regex("[0-9a-f]{64}")) && Path.of(path).fileName.toString().endsWith(".jar"))
      // Prefixing the hash keeps jars with the same file name from different paths apart.
      return "/inputs/$hash-${Path.of(path).fileName}"
    }
  }

  @Serializable
  data class DeliveryIsolatedExecutionReceipt(
    val configuration: DeliveryIsolationConfiguration,
    val command: List<String>,
    val output: ToolOutputDto,
    val observedAt: String
  )
}
