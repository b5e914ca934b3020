package app.host.delivery

import app.host.session.ShellExecutionBoundary
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.jar.JarOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes

internal class DeliveryTestSandbox(
  private val store: DeliveryStore,
  private val boundary: ColterPathBoundary
) {
  /**
   * Freezes compiled tests into a jar named by the snapshot hash below Colter-owned storage.
   * Entries are sorted so directory iteration order never changes the frozen snapshot.
   */
  fun freezeClasses(run: DeliveryRun, directory: Path, snapshotHash: String): Path {
    val source = boundary.requireOwned(directory.resolve("classes"))
    val target = boundary.requireOwned(
      store.root.resolve("Artifacts/${run.id}/compiled-$snapshotHash.jar")
    )
    target.parent.createDirectories()
    // The jar is written to a sibling pending file first, so the target name never holds a partial
    // jar. The finally block removes leftovers; after a successful move there is nothing left to
    // delete.
    val pending = boundary.requireOwned(target.resolveSibling("${target.fileName}.pending"))
    try {
      JarOutputStream(Files.newOutputStream(pending)).use { output ->
        Files.walk(source).use { stores ->
          stores
            .filter { isFrozenClassFile(it) }
            .sorted()
            .forEach { addClassToJar(source, output, it) }
        }
      }
      // A replay never overwrites an existing snapshot. The rebuilt bytes must hash the same, or
      // the call fails and keeps the first jar.
      if (target.exists(LinkOption.NOFOLLOW_LINKS)) {
        require(deliveryHash(target.readBytes()) == deliveryHash(pending.readBytes())) {
          "Compiled snapshot changed on replay"
        }
      } else {
        Files.move(pending, target, StandardCopyOption.ATOMIC_MOVE)
      }
      return target
    } finally {
      Files.deleteIfExists(pending)
    }
  }

  /** Builds the command line for an exact, allow-listed JUnit selection against the frozen compiled classes. */
  fun junitCommand(
    directory: Path,
    compiled: Path,
    platform: DeliveryTestPlatform,
    classes: List<String>
  ): List<String> {
    // The selection must be non-empty, free of duplicates, and each name must be a fully qualified
    // app.host class ending in Test.
    require(
      classes.isNotEmpty() &&
        classes.distinct().size == classes.size &&
        classes.all { Regex("app\\.host\\.[A-Za-z0-9_.]+Test").matches(it) }
    )
    val java = java(platform, directory)
    val selector = platform.driverClasspath +
      compiled.toString() +
      platform.runtimeClasspath
    // distinct keeps the first occurrence, so the driver entries keep their place ahead of the
    // compiled jar and runtime entries.
    val classpath = selector.distinct().joinToString(File.pathSeparator)
    return java + listOf(
      "-cp",
      classpath,
      "app.host.delivery.DeliveryJunitMain",
      directory.resolve("junit.json").toString()
    ) + classes
  }

  fun generatedJunitCommand(
    directory: Path,
    compiled: Path,
    platform: DeliveryTestPlatform,
    classes: List<String>
  ): List<String> {
    val original = junitCommand(directory, compiled, platform, classes)
    // Everything before the main class (java and the JVM options) is kept, and the rest is rebuilt
    // for the generated-test entry point.
    val mainIndex = original.indexOf("app.host.delivery.DeliveryJunitMain")
    return original.take(mainIndex) + listOf(
      "-Djava.security.manager=allow",
      "app.host.delivery.DeliveryGeneratedJunitMain",
      directory.resolve("junit.json").toString(),
      compiled.toString(),
      directory.resolve("temporary").toString()
    ) + classes
  }

  /** Runs the command through a fresh isolated executor. */
  fun execute(
    run: DeliveryRun,
    directory: Path,
    command: List<String>,
    reads: List<Path>,
    shell: ShellExecutionBoundary,
    timeoutMs: Long
  ): DeliverySandboxExecution =
    DeliveryIsolatedExecutor(store, boundary).execute(run, directory, command, reads, shell, timeoutMs)

  /** Wraps the command in sandbox-exec with a profile confining it to the frozen JDK and owned paths. */
  fun command(
    run: DeliveryRun,
    directory: Path,
    command: List<String>,
    reads: List<Path>
  ): List<String> {
    // Runs only on macOS with sandbox-exec present; elsewhere it fails instead of running
    // unconfined.
    require(System.getProperty("os.name").startsWith("Mac") &&
      Files.isExecutable(Path.of("/usr/bin/sandbox-exec"))
    ) { "Generated source execution requires the supported local macOS sandbox" }
    val owned = boundary.requireOwned(directory)
    owned.createDirectories()
    reads.forEach { boundary.requireOwned(it) }
    // The real path resolves symlinks, so the subpath rules and the required first argument match
    // the path the kernel actually sees.
    val javaHome = Path.of(System.getProperty("java.home")).toRealPath()
    val java = javaHome.resolve("bin/java")
    // Only the frozen JDK's java may be the first argument, because it is the only binary the
    // profile lets the process exec.
    require(command.firstOrNull() == java.toString()) {
      "The confined process must be the frozen JDK"
    }
    val allowedRoots = reads + listOf(
      javaHome,
      owned,
      Path.of("/System/Library"),
      Path.of("/usr/lib"),
      Path.of("/dev/null")
    )
    // Every ancestor of each allowed root gets metadata access so path lookups can stat parent
    // directories. For example, /usr/lib adds /usr and /. The list is de-duplicated and sorted so
    // the profile text is stable.
    val metadataPaths = allowedRoots
      .flatMap { path ->
        generateSequence(path.parent) { it.parentOf() }.toList()
      }
      .distinct()
      .sortedBy { it.toString() }
    val quotedJavaHome = quoteForProfile(javaHome.toString())
    val quotedJava = quoteForProfile(java.toString())
    val quotedWorkingDirectory = quoteForProfile(owned.toString())
    val profile = buildString {
      appendLine("(version 1)")
      // Each area is denied first and then opened by the allow rules after it, so only the listed
      // paths, the java binary and the sysctls stay reachable.
      appendLine("(deny default)")
      appendLine("(allow signal (target self))")
      appendLine("(allow sysctl-read (sysctl-name-regex \"^hw[.]\") (sysctl-name \"kern.osrelease\")")
      appendLine("  (sysctl-name \"kern.ostype\") (sysctl-name \"kern.osversion\") (sysctl-name \"kern.argmax\"))")
      appendLine("(deny file-read*)")
      appendLine("(allow file-read* (subpath $quotedJavaHome) (subpath \"/System/Library\") (subpath \"/usr/lib\")")
      appendLine("  (subpath $quotedWorkingDirectory) ${reads.distinct().joinToString(" ") { it.readPathSpec() }}")
      appendLine("  (literal \"/\") (literal \"/dev/null\") (literal \"/dev/random\") (literal \"/dev/urandom\"))")
      appendLine("(allow file-read-metadata ${metadataPaths.joinToString(" ") { it.metadataPathSpec() }})")
      appendLine("(deny file-write*)")
      appendLine("(allow file-write* (subpath $quotedWorkingDirectory) (literal \"/dev/null\"))")
      appendLine("(allow file-map-executable (subpath $quotedJavaHome) (subpath \"/System/Library\")")
      appendLine("  (subpath \"/usr/lib\") (subpath $quotedWorkingDirectory))")
      appendLine("(deny network*)")
      appendLine("(deny process-fork)")
      appendLine("(deny process-exec)")
      appendLine("(allow process-exec (literal $quotedJava))")
      appendLine("(deny appleevent-send)")
      appendLine("(deny mach-lookup (global-name \"com.apple.securityd\"))")
    }
    // The profile file is named by a hash of the joined command. The separator keeps arguments
    // apart, so ["a b"] and ["a", "b"] hash differently.
    val profileHash = deliveryHash(command.joinToString("\u001e"))
    val profilePath = store.saveArtifact("Artifacts/${run.id}/sandbox-$profileHash.sb", profile)
    return listOf("/usr/bin/sandbox-exec", "-f", profilePath.toString()) + command
  }

  /** Deletes the directory tree deepest entries first; a missing directory is left alone. */
  private fun resetCompilerDirectory(directory: Path) {
    if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
      return
    }
    // A root that exists but is not a real directory, such as a symlink, is rejected before
    // anything is deleted.
    require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
    // Reverse path order visits children before their parents, so each directory is empty when its
    // turn comes.
    Files.walk(directory).use { entries ->
      entries.sorted(Comparator.reverseOrder()).forEach { entry ->
        deleteOwnedEntry(entry)
      }
    }
  }

  private fun java(platform: DeliveryTestPlatform, directory: Path) = listOf(
    Path.of(platform.javaHome).toRealPath().resolve("bin/java").toString(),
    "-Xmx1024m",
    "-XX:ActiveProcessorCount=2",
    "-Djava.io.tmpdir=$directory",
    "-Duser.home=$directory"
  )

  private fun collectBaselineSource(
    repository: Path,
    ignored: Set<String>,
    actual: MutableSet<String>,
    entry: Path
  ) {
    boundary.requireOwned(entry)
    if (Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS) &&
      entry.fileName.toString().substringAfterLast('.') in setOf("kt", "java")
    ) {
      // Sources are recorded by their path relative to the repository, which is also the form the
      // ignore set uses.
      val relative = repository.relativize(entry).toString()
      if (relative !in ignored) {
        actual += relative
      }
      // The bound is checked after each counted file, so the walk stops at the first entry past
      // 10,000.
      require(actual.size <= 10_000) { "Compiled source catalogue exceeded its bound" }
    }
  }

}
