/*
 * Runs a writer's validation command inside a macOS sandbox-exec profile, after checking that the
 * bound toolchain still matches its frozen hashes. execute chooses one of two paths. Node checks
 * go to executeNode, which pins the npm manifests and the Node version. Other checks verify JDK
 * 21, cached Gradle, Kotlin Native, the Android SDK and Xcode, then run swift or Gradle. Each path
 * makes a per-run directory in the store, saves the generated profile there, runs the command with
 * a fixed environment and returns a DeliveryWriterValidationResult with the hashes it measured.
 * For MOBILE, git snapshots taken before and after the run frame the generated native outputs.
 */
package app.host.delivery

import app.host.session.ShellExecutionBoundary
import kotlinx.serialization.builtins.serializer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID

/**
 * Holds no mutable state. Every call derives its paths from the store's ownership boundary and
 * runs processes only through the shell boundary.
 */
internal class DeliveryWriterValidation(
    private val store: DeliveryStore,
    private val shell: ShellExecutionBoundary,
) {
    /**
     * Extra Xcode-related paths for the profile. Libraries get read and executable-map rights.
     * Files get exact-path reads. Metadata paths only get metadata reads, through the ancestor
     * list in profile.
     */
    internal data class NativeXcodeSupport(
        val libraries: List<Path>,
        val files: List<Path>,
        val metadata: List<Path>,
    )

    /**
     * Snapshot taken before a MOBILE run. HEAD, the index hash and the source status are compared
     * again after the command, so the run cannot move them unnoticed.
     */
    private data class NativeOutputCheck(
        val boundary: DeliveryNativeOutputBoundary,
        val head: String,
        val index: Path,
        val indexSha256: String,
        val sourceStatus: String,
    )

    /**
     * Throws DeliveryGate with STATE_CONFLICT when the shell reports a failure. Any broken
     * precondition throws IllegalArgumentException or IllegalStateException before a process
     * starts.
     */
    fun execute(
        plan: DeliveryWriterPlan,
        grant: DeliveryWriterGrant,
        check: DeliveryWriterCheck,
        nodeTools: DeliveryNodeWriterToolchain? = null,
    ): DeliveryWriterValidationResult {
        /**
         * first() throws on an empty command. An assessment turn takes the Node path only when its
         * command starts with npm; every attachment turn takes it.
         */
        if (DeliveryAttachmentTaskPolicy.isAttachment(grant.turn) ||
            (DeliveryAssessmentTaskPolicy.isAssessment(grant.turn) && check.command.first() == "npm")
        ) return executeNode(plan, grant, check, nodeTools ?: error("Admitted Node toolchain required"))
        /**
         * Non-Node checks must not be handed a Node toolchain, so a wrong pairing fails here
         * rather than being silently ignored.
         */
        require(nodeTools == null) { "A Node toolchain cannot replace Mobile or Control Plane validation" }
        /**
         * Loads the toolchain artifact only after its hash matches the plan, so every path below
         * comes from the frozen binding.
         */
        val tools = toolchain(plan)
        val boundary = store.ownershipBoundary
        val worktree = boundary.requireOwned(Path.of(grant.worktree))
        /**
         * toRealPath resolves symlinks and throws if the path is missing. The running JVM must be
         * this same home and be feature version 21.
         */
        val javaHome = Path.of(tools.javaHome).toRealPath()
        require(javaHome == Path.of(System.getProperty("java.home")).toRealPath() &&
            Runtime.version().feature() == 21 && Files.isExecutable(javaHome.resolve("bin/java"))) {
            "Writer validation requires the installed native JDK 21, not ambient Java"
        }
        /**
         * requireOwned keeps each cache and source directory inside the ownership boundary. The
         * checks that follow also reject symlinked directories.
         */
        val gradle = boundary.requireOwned(Path.of(tools.gradleHome))
        val gradleCache = boundary.requireOwned(Path.of(tools.gradleCache))
        val konan = boundary.requireOwned(Path.of(tools.konanCache))
        val nativeSource = boundary.requireOwned(Path.of(tools.nativeSource))
        require(gradle.fileName.toString() == "gradle-8.14.3" &&
            Files.isDirectory(gradleCache, LinkOption.NOFOLLOW_LINKS) &&
            Files.isDirectory(konan, LinkOption.NOFOLLOW_LINKS) &&
            Files.isDirectory(nativeSource, LinkOption.NOFOLLOW_LINKS)) {
            "Approved cached Gradle, Kotlin Native and pinned native source must exist"
        }
        /**
         * Both SDK paths are resolved to real paths before comparison. A symlink counts only if
         * its target is exactly the expected location.
         */
        val android = Path.of(tools.androidSdk).toRealPath()
        val xcode = Path.of(tools.xcodeDeveloper).toRealPath()
        require(android == Path.of(System.getProperty("user.home"), "Library", "Android", "sdk") &&
            xcode == Path.of("/Applications/Xcode.app/Contents/Developer")) {
            "Only the approved installed Android SDK and full Xcode toolchain are admitted"
        }
        val swift = xcode.resolve("Toolchains/XcodeDefault.xctoolchain/usr/bin/swift")
        /**
         * linkedMapOf keeps insertion order, which the list comparison below relies on. nativeInit
         * is hashed from the stored artifact's content, not from a file path.
         */
        val hashes = linkedMapOf(
            "jdkRelease" to hash(javaHome.resolve("release")),
            "gradleLauncher" to hash(gradle.resolve("lib/gradle-launcher-8.14.3.jar")),
            "swiftBinary" to hash(swift.toRealPath()),
            "nativeInit" to deliveryHash(store.readArtifact(tools.nativeInitRef)),
        )
        /**
         * Only these four entries are compared. Keys added later (nativeOutputIgnoreBefore,
         * nativeExecEnvironmentInit) are recorded in the result but have no expected value to
         * match.
         */
        require(hashes.values.toList() == listOf(
            tools.javaReleaseSha256, tools.gradleLauncherSha256,
            tools.swiftBinarySha256, tools.nativeInitSha256,
        )) { "A bound validation toolchain changed" }
        /**
         * The random UUID gives each run its own directory, even when the same grant index is
         * validated twice.
         */
        val directory =
            "${DeliverySerializedWriters.directory(plan)}/validation/${grant.index}-${UUID.randomUUID()}"
        val temporary = boundary.sourcePath(store.root, "$directory/temporary").also(Files::createDirectories)
        /**
         * Runs before the command so that the git snapshot and marker describe the worktree
         * untouched by this run. The marker hash joins the result hashes.
         */
        val nativeOutputs = if (grant.turn.workstream == "MOBILE") prepareNativeOutputs(worktree, directory)
            .also { hashes["nativeOutputIgnoreBefore"] = it.boundary.receipt.markerSha256 } else null
        val init = boundary.sourcePath(store.root, tools.nativeInitRef)
        /**
         * Both MOBILE and DESKTOP use Xcode tools, so both get the extra Xcode read and map
         * rights. Other workstreams get none.
         */
        val nativeSupport = if (grant.turn.workstream in setOf("MOBILE", "DESKTOP"))
            nativeXcodeSupport(xcode) else null
        /**
         * The script is written under this run's temporary directory. Its hash is taken now and
         * checked again after the run.
         */
        val execInit = if (grant.turn.workstream == "MOBILE") nativeExecEnvironmentInit().let {
            hashes["nativeExecEnvironmentInit"] = deliveryHash(it)
            store.saveArtifact("$directory/temporary/native-exec-environment.gradle", it)
        } else null
        /**
         * The first element of the check command is always replaced. For example, ["gradle",
         * "check"] becomes [<cached gradle>/bin/gradle, "check", options…], and DESKTOP swaps it
         * for the bound swift binary.
         */
        val command = if (grant.turn.workstream == "DESKTOP") listOf(swift.toString()) +
            check.command.drop(1) else {
            val executable = gradle.resolve("bin/gradle")
            require(Files.isExecutable(executable)) { "Approved cached Gradle executable is unavailable" }
            // Only MOBILE adds the SDK download switch and both init scripts, so checkNotNull
            // holds because execInit is set exactly for MOBILE.
            listOf(executable.toString()) + check.command.drop(1) + nativeGradleOptions(temporary) +
                if (grant.turn.workstream == "MOBILE") listOf(
                    "-Pandroid.builder.sdkDownload=false", "--init-script", init.toString(),
                    "--init-script", checkNotNull(execInit).toString(),
                ) else emptyList()
        }
        /**
         * Read roots become subpath rules for reading, process execution and executable mapping in
         * the profile.
         */
        val readRoots = listOf(worktree, javaHome, gradle, gradleCache, konan, nativeSource, android, xcode)
        /**
         * Each relative native output path is resolved inside the worktree. Builds can then write
         * only to these locations, the caches and the temporary directory.
         */
        val writes = listOf(temporary, gradleCache, konan) + NATIVE_OUTPUT_PATHS.map {
            boundary.sourcePath(worktree, it)
        }
        /**
         * Passing nativeInit makes profile require the init script to be a regular file and grant
         * a read of it.
         */
        val profile = profile(readRoots, writes, nativeInit = init, nativeSupport = nativeSupport)
        val profileRef = "$directory/confinement.sb"
        val profilePath = store.saveArtifact(profileRef, profile)
        /**
         * HOME and TMPDIR point at the run's temporary directory, and git configuration files
         * point at /dev/null, so user and system settings do not reach the build.
         */
        val environment = mapOf(
            "PATH" to nativeToolPath(javaHome, xcode),
            "HOME" to temporary.toString(),
            "TMPDIR" to temporary.toString(),
            "JAVA_HOME" to javaHome.toString(),
            "JAVA_TOOL_OPTIONS" to nativeJvmOptions(temporary),
            "GRADLE_USER_HOME" to gradleCache.toString(),
            "KONAN_DATA_DIR" to konan.toString(),
            "ANDROID_HOME" to android.toString(),
            "ANDROID_SDK_ROOT" to android.toString(),
            "DEVELOPER_DIR" to xcode.toString(),
            "GIT_CONFIG_GLOBAL" to "/dev/null",
            "GIT_CONFIG_SYSTEM" to "/dev/null",
            "GIT_CONFIG_NOSYSTEM" to "1",
            "GIT_TERMINAL_PROMPT" to "0",
        )
        /**
         * The working directory is the worktree, and the timeout is 60 × 60 × 1,000 = 3,600,000
         * ms, one hour.
         */
        return when (val result = shell.runControlledWriterCheck(
            worktree.toFile(),
            listOf("/usr/bin/sandbox-exec", "-f", profilePath.toString()) + command,
            environment, 60 * 60 * 1_000L,
        )) {
            is ShellExecutionBoundary.Result.Ok -> {
                // hash requires the script to still be a regular, non-empty file, then compares
                // its bytes with the pre-run hash.
                require(execInit == null || hash(execInit) == hashes["nativeExecEnvironmentInit"]) {
                    "The generated native execution environment initialization changed during validation"
                }
                // Non-MOBILE runs return this result directly. MOBILE runs also record it and hand
                // it to the native output completion.
                DeliveryWriterValidationResult(result.value, command, profileRef, deliveryHash(profile), hashes)
                    .let { executed ->
                        nativeOutputs ?: return@let executed
                        // Saves the executed result as JSON in the run directory before
                        // completion, so the record exists even if finishCheck throws.
                        store.saveArtifact(
                            "$directory/native-output-executed-command.json",
                            deliveryJson.encodeToString(DeliveryWriterValidationResult.serializer(), executed),
                        )
                        // Receives a guard, a status supplier and a tracked-files supplier. The
                        // last repeats the ls-files query that nativeOutputTracked makes.
                        DeliveryNativeGeneratedOutputs.finishCheck(store, worktree,
                            "$directory/completed-native-output", nativeOutputs.boundary, executed,
                            {
                                // Uses nativeSourceStatus, which leaves out apps/mobile/.cxx.
                                // Changes inside .cxx therefore do not trip this guard, but any
                                // other status change, a new HEAD or an altered index does.
                                require(nativeOutputs.head == nativeOutputGit(worktree, "rev-parse", "HEAD") &&
                                    nativeOutputs.indexSha256 == hash(nativeOutputs.index) &&
                                    nativeOutputs.sourceStatus == nativeSourceStatus(worktree)) {
                                    "Native output recording cannot change source status, HEAD or the raw index"
                                }
                            },
                            { nativeOutputStatus(worktree) },
                            { nativeOutputGit(worktree, "ls-files", "--cached", "-z", "--", "apps/mobile/.cxx") })
                    }
            }
            is ShellExecutionBoundary.Result.Failure -> throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Confined writer validation failed: ${result.code}: ${result.message}",
            )
        }
    }

    /**
     * Disables optional locks, fsmonitor and the untracked cache, so a read does not write to or
     * depend on repository caches.
     */
    private fun nativeOutputGit(worktree: Path, vararg arguments: String): String =
        when (val result = shell.runGit(worktree.toFile(), *listOf(
            "--no-optional-locks", "-c", "core.fsmonitor=false",
            "-c", "core.untrackedCache=false",
        ).plus(arguments).toTypedArray())) {
            is ShellExecutionBoundary.Result.Failure -> throw DeliveryGate(
                DeliveryState.STATE_CONFLICT, "Native output metadata read failed: ${result.code}: ${result.message}",
            )
            is ShellExecutionBoundary.Result.Ok -> result.value.exitCode?.takeIf { it == 0 }?.let {
                // Only trailing CR and LF are removed. A missing or non-zero exit code throws
                // IllegalArgumentException carrying the redacted stderr.
                result.value.stdoutRedacted.orEmpty().trimEnd('\r', '\n')
            } ?: throw IllegalArgumentException("Native output metadata read failed: ${result.value.stderrRedacted}")
        }

    /**
     * Lists all status entries, untracked files included, NUL-separated, excluding one vault
     * subtree taken from the repository top.
     */
    private fun nativeOutputStatus(worktree: Path): String = nativeOutputGit(worktree, "status",
        "--porcelain=v1", "-z", "--untracked-files=all", "--", ".",
        ":(top,exclude)vault/Products/Nettstay/Observe/**",
    )

    /**
     * Same query as nativeOutputStatus, with apps/mobile/.cxx also excluded, so it reflects only
     * source changes.
     */
    private fun nativeSourceStatus(worktree: Path): String = nativeOutputGit(worktree, "status",
        "--porcelain=v1", "-z", "--untracked-files=all", "--", ".",
        ":(top,exclude)vault/Products/Nettstay/Observe/**",
        ":(top,exclude)apps/mobile/.cxx/**",
    )

    /**
     * Lists tracked entries under apps/mobile/.cxx as NUL-separated paths. The output is empty
     * when none are tracked.
     */
    private fun nativeOutputTracked(worktree: Path): String = nativeOutputGit(
        worktree, "ls-files", "--cached", "-z", "--", "apps/mobile/.cxx",
    )

    /**
     * Combines the current full status with the tracked .cxx list. Callers treat a null return as
     * nothing to capture.
     */
    private fun nativeOutputCapture(worktree: Path) =
        DeliveryNativeGeneratedOutputs.capture(store, worktree, nativeOutputStatus(worktree),
            nativeOutputTracked(worktree))

    /**
     * Takes all git snapshots before preparation, so the guard and the later check compare against
     * the state before any native output work.
     */
    private fun prepareNativeOutputs(worktree: Path, directory: String): NativeOutputCheck {
        val before = nativeOutputStatus(worktree)
        val sourceStatus = nativeSourceStatus(worktree)
        val head = nativeOutputGit(worktree, "rev-parse", "HEAD")
        val boundary = store.ownershipBoundary
        // Asks git for the absolute index path, which also works for linked worktrees. That path
        // must still be inside the ownership boundary.
        val index = boundary.requireOwned(Path.of(nativeOutputGit(
            worktree, "rev-parse", "--path-format=absolute", "--git-path", "index")))
        val indexHash = hash(index)
        // Refuses to start when capture already reports output.
        require(nativeOutputCapture(worktree) == null) {
            "A generic native check cannot absorb unowned build output; its scoped worker must first preserve the exact authorised catalogue"
        }
        // The guard lambda checks the full status, including .cxx, plus HEAD and the index hash.
        // The capture lambda lets prepare query capture again.
        DeliveryNativeGeneratedOutputs.prepare(store, worktree, directory, null,
            nativeOutputTracked(worktree), {
                require(
                    before == nativeOutputStatus(worktree) &&
                        head == nativeOutputGit(worktree, "rev-parse", "HEAD") &&
                        indexHash == hash(index),
                ) {
                    "Native output preparation cannot change source status, HEAD or the raw index"
                }
            }, { nativeOutputCapture(worktree) },
        )
        // requireCurrent takes fresh status and tracked lists, made after prepare ran, and yields
        // the boundary whose receipt marker execute records.
        return NativeOutputCheck(
            DeliveryNativeGeneratedOutputs.requireCurrent(store, worktree,
                nativeOutputStatus(worktree), nativeOutputTracked(worktree),
            ),
            head, index, indexHash, sourceStatus)
    }

    /**
     * Mirrors execute for npm checks. It confines the run to apps/web and binds the two dependency
     * manifests before and after the command.
     */
    private fun executeNode(
        plan: DeliveryWriterPlan,
        grant: DeliveryWriterGrant,
        check: DeliveryWriterCheck,
        tools: DeliveryNodeWriterToolchain,
    ): DeliveryWriterValidationResult {
        // && binds tighter than ||, so the command must start with npm and match the allowed check
        // list for whichever policy admitted the turn.
        require(check.command.first() == "npm" && (
            DeliveryAttachmentTaskPolicy.isAttachment(grant.turn) &&
                check in DeliveryAttachmentTaskPolicy.CHECKS ||
                DeliveryAssessmentTaskPolicy.isAssessment(grant.turn) &&
                check in DeliveryAssessmentTaskPolicy.NODE_CHECKS
            ))
        // Whatever tools.verify returns becomes the result's hash map unchanged.
        val hashes = tools.verify(store)
        val boundary = store.ownershipBoundary
        val worktree = boundary.requireOwned(Path.of(grant.worktree))
        val web = boundary.sourcePath(worktree, "apps/web")
        // hash also requires both manifests to be regular, non-symlinked, non-empty files.
        require(hash(web.resolve("package.json")) == tools.packageJsonSha256 &&
            hash(web.resolve("package-lock.json")) == tools.lockfileSha256) {
            "Node validation cannot change or substitute the bound dependency manifests"
        }
        val directory =
            "${DeliverySerializedWriters.directory(plan)}/validation/${grant.index}-${UUID.randomUUID()}"
        val temporary = boundary.sourcePath(store.root, "$directory/temporary")
        val cache = boundary.requireOwned(Path.of(tools.cache))
        // The temporary directory is new because of the UUID. The cache directory may already
        // exist from an earlier run.
        Files.createDirectories(temporary); Files.createDirectories(cache)
        // createFile throws if the file exists. The empty files give npm fixed user and global
        // config locations inside the run directory.
        val userConfig = Files.createFile(temporary.resolve("isolated-user.npmrc"))
        val globalConfig = Files.createFile(temporary.resolve("isolated-global.npmrc"))
        val node = Path.of(tools.nodeBinary)
        // Runs the npm CLI through the bound node binary, keeping only the check's arguments after
        // the leading npm.
        val command = listOf(node.toString(), tools.npmCli) + check.command.drop(1)
        val readRoots = listOf(worktree, node.parent) + tools.readRoots.map(Path::of)
        val writes = listOf(temporary, cache, boundary.sourcePath(web, "node_modules"),
            boundary.sourcePath(web, "dist"),
        )
        // Passing the Vite config lets profile allow Vite's temporary timestamped config files
        // next to it. No Xcode support is granted.
        val profile = profile(readRoots, writes, web.resolve("vite.config.ts"))
        val profileRef = "$directory/confinement.sb"
        val profilePath = store.saveArtifact(profileRef, profile)
        // PATH holds only the node binary's directory and the system bins. OPENSSL_CONF at
        // /dev/null keeps any external OpenSSL configuration from loading.
        val environment = mapOf(
            "PATH" to "${node.parent}:/usr/bin:/bin",
            "HOME" to temporary.toString(),
            "TMPDIR" to temporary.toString(),
            "NPM_CONFIG_CACHE" to cache.toString(),
            "NPM_CONFIG_USERCONFIG" to userConfig.toString(),
            "NPM_CONFIG_GLOBALCONFIG" to globalConfig.toString(),
            "NPM_CONFIG_UPDATE_NOTIFIER" to "false",
            "OPENSSL_CONF" to "/dev/null",
            "GIT_CONFIG_GLOBAL" to "/dev/null",
            "GIT_CONFIG_SYSTEM" to "/dev/null",
            "GIT_CONFIG_NOSYSTEM" to "1",
            "GIT_TERMINAL_PROMPT" to "0",
        )
        // Runs node --version under the same profile with a 30-second limit. The trimmed output
        // must equal the pinned version exactly.
        when (val version = shell.runControlledWriterCheck(
            web.toFile(), listOf("/usr/bin/sandbox-exec", "-f", profilePath.toString(), node.toString(), "--version"),
            environment, 30_000L,
        )) {
            is ShellExecutionBoundary.Result.Failure -> throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Pinned Node version validation failed: ${version.code}: ${version.message}",
            )
            is ShellExecutionBoundary.Result.Ok -> require(version.value.exitCode == 0 &&
                version.value.stdoutRedacted.orEmpty().trim() == tools.nodeVersion) {
                "Attachment checks require the actual pinned Node 22 runtime"
            }
        }
        // The command runs from apps/web with the same one-hour limit as the native path.
        return when (val result = shell.runControlledWriterCheck(
            web.toFile(),
            listOf("/usr/bin/sandbox-exec", "-f", profilePath.toString()) + command,
            environment, 60 * 60 * 1_000L,
        )) {
            is ShellExecutionBoundary.Result.Ok -> {
                // Re-hashes the manifests after the run, so an install that rewrote either one
                // fails validation.
                require(hash(web.resolve("package.json")) == tools.packageJsonSha256 &&
                    hash(web.resolve("package-lock.json")) == tools.lockfileSha256) {
                    "Writer validation altered its dependency manifests"
                }
                DeliveryWriterValidationResult(result.value, command, profileRef, deliveryHash(profile), hashes)
            }
            is ShellExecutionBoundary.Result.Failure -> throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Confined Node writer validation failed: ${result.code}: ${result.message}",
            )
        }
    }

    /**
     * Throws IllegalStateException when the plan has no toolchain reference and
     * IllegalArgumentException when the stored bytes no longer hash to the plan's value.
     */
    fun toolchain(plan: DeliveryWriterPlan): DeliveryWriterToolchain {
        val artifact = checkNotNull(plan.toolchainRef) {
            "Writer validation requires a frozen toolchain artifact"
        }
        val data = store.readArtifact(artifact)
        require(deliveryHash(data) == plan.toolchainSha256) {
            "Writer validation toolchain binding changed"
        }
        return deliveryJson.decodeFromString<DeliveryWriterToolchain>(data)
    }

    /**
     * Reads the whole file into memory. The size bound caps that at 500,000,000 bytes.
     */
    private fun hash(path: Path): String {
        // NOFOLLOW_LINKS rejects a symlink even if its target is a regular file. A zero-byte file
        // also fails.
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
            Files.size(path) in 1L..500_000_000L) { "A bounded native validation toolchain file is missing" }
        return deliveryHash(Files.readAllBytes(path))
    }

    companion object {
        /**
         * Paths relative to the worktree. execute turns each into a writable subpath for the
         * confined build.
         */
        internal val NATIVE_OUTPUT_PATHS = listOf(
            ".gradle", "build", "build-logic/.gradle", "build-logic/build",
            "build-logic/convention/build", "shared/domain/build", "shared/contracts/build",
            "shared/mail/build", "services/host/build", "services/controlplane/build",
            "services/relay/build", "apps/mobile/build", "apps/mobile/.cxx", "apps/macos/.build",
        )

        /**
         * The Xcode path must already be canonical. With xcode.parent =
         * /Applications/Xcode.app/Contents, the libraries start with Contents/Frameworks,
         * SharedFrameworks and SystemFrameworks.
         */
        internal fun nativeXcodeSupport(xcode: Path): NativeXcodeSupport {
            require(xcode == Path.of("/Applications/Xcode.app/Contents/Developer") && xcode.toRealPath() == xcode) {
                "Native support must belong to the approved installed Xcode"
            }
            val libraries = listOf("Frameworks", "SharedFrameworks", "SystemFrameworks")
                .map { xcode.parent.resolve(it) } + listOf(
                "/Library/Developer/PrivateFrameworks/CoreDevice.framework",
                "/Library/Developer/PrivateFrameworks/CoreDeviceUtilities.framework",
                "/Library/Apple/System/Library/PrivateFrameworks/Mercury.framework",
                "/Library/Apple/System/Library/PrivateFrameworks/MobileDevice.framework",
                "/Library/Apple/System/Library/PrivateFrameworks/DeviceInterface.framework",
            ).map(Path::of)
            val files = listOf(
                xcode.parent.resolve("Info.plist"),
                xcode.parent.resolve("version.plist"),
            ) + listOf(
                "/Library/Preferences/com.apple.dt.Xcode.plist",
                "/usr/share/icu/icudt78l.dat",
                "/usr/share/firmlinks",
            ).map(Path::of)
            // Each entry must exist as the expected kind, with no symlink at the path itself or
            // along it.
            require(libraries.all {
                Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) && it.toRealPath() == it
            } && files.all {
                Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && it.toRealPath() == it
            }) {
                "The measured native SDK support files and libraries must exist without substituted symlinks"
            }
            // These three paths are not checked here. They only gain metadata reads and also feed
            // the ancestor computation.
            return NativeXcodeSupport(libraries, files,
                listOf("/System/Cryptexes/OS", "/System/Volumes/Data", "/var").map(Path::of))
        }

        /**
         * For javaHome /j and xcode /x this gives
         * "/j/bin:/x/Toolchains/XcodeDefault.xctoolchain/usr/bin:/x/usr/bin:/usr/bin:/bin".
         */
        internal fun nativeToolPath(javaHome: Path, xcode: Path): String {
            require(javaHome.isAbsolute && xcode.isAbsolute) { "Native tool paths must be absolute" }
            return "${javaHome.resolve("bin")}:" +
                "${xcode.resolve("Toolchains/XcodeDefault.xctoolchain/usr/bin")}:" +
                "${xcode.resolve("usr/bin")}:/usr/bin:/bin"
        }

        // Gives every Gradle Exec task the JVM's temporary directory as its TMPDIR.
        internal fun nativeExecEnvironmentInit(): String = """
gradle.beforeProject { project ->
    project.tasks.withType(org.gradle.api.tasks.Exec).configureEach {
        environment('TMPDIR', System.getProperty('java.io.tmpdir'))
    }
}
""".trimIndent() + "\n"

        /**
         * The quoted values keep a temporary path with spaces together as one option. The result
         * is used both as JAVA_TOOL_OPTIONS and inside Gradle's jvmargs.
         */
        internal fun nativeJvmOptions(temporary: Path): String {
            require(temporary.isAbsolute) {
                "Native JVM state requires the owned absolute temporary directory"
            }
            // Points the JVM's temporary and home state at the owned temporary directory.
            return "-Djava.io.tmpdir=\"$temporary\" -Duser.home=\"$temporary\" " +
                "-Djava.net.preferIPv4Stack=true"
        }

        /**
         * The jvmargs entry is one argument that contains spaces. Gradle splits it into JVM
         * options for the daemonless build.
         */
        internal fun nativeGradleOptions(temporary: Path): List<String> = listOf(
            "--no-daemon", "--max-workers=2", "-Dorg.gradle.jvmargs=-Xmx2048m " +
                "-XX:MaxMetaspaceSize=768m -XX:ActiveProcessorCount=2 " + nativeJvmOptions(temporary),
            "-Pkotlin.compiler.execution.strategy=in-process",
            "-Pkotlin.project.persistent.dir=${temporary.resolve("kotlin-state")}",
        )

        /**
         * Builds the sandbox profile text. It throws before producing any text if the host is not
         * macOS with sandbox-exec or if any path is relative.
         */
        internal fun profile(
            readRoots: List<Path>,
            writeRoots: List<Path>,
            viteConfig: Path? = null,
            nativeInit: Path? = null,
            nativeSupport: NativeXcodeSupport? = null,
        ): String {
            // Both conditions are checked, so a macOS host without an executable sandbox-exec is
            // refused too.
            val supported = System.getProperty("os.name").startsWith("Mac") &&
                Files.isExecutable(Path.of("/usr/bin/sandbox-exec"))
            require(supported) { "Writer validation requires the supported local macOS confinement boundary" }
            val reads = readRoots + listOfNotNull(nativeInit)
            val supportReads = nativeSupport?.let { it.libraries + it.files }.orEmpty()
            val supportMetadata = nativeSupport?.metadata.orEmpty()
            // If support is present but has no libraries, its read and map rules would be emitted
            // with no paths, so that case is rejected.
            require(nativeSupport == null || nativeSupport.libraries.isNotEmpty()) {
                "Native library-map support cannot be an unfiltered permission"
            }
            // Relative paths would produce subpath or literal rules that do not match real
            // absolute paths, so all of them must be absolute.
            require((reads + writeRoots + supportReads + supportMetadata).all(Path::isAbsolute)) {
                "Native confinement paths must be complete absolute paths, not iterable Path components"
            }
            require(nativeInit == null || Files.isRegularFile(nativeInit, LinkOption.NOFOLLOW_LINKS)) {
                "The bound native initialization script must remain a regular file"
            }
            val system = listOf(
                "/System/Library", "/usr/lib", "/usr/bin", "/bin",
                "/private/var/select/sh",
            ).map(Path::of)
            // Only the Node path passes viteConfig. It must be named vite.config.ts and lie under
            // a read root, or require throws.
            val viteTemporary = viteConfig?.let { config ->
                require(config.fileName.toString() == "vite.config.ts" &&
                    readRoots.any { config.startsWith(it) })
                // Escapes regex metacharacters. For /w/apps/web/vite.config.ts this gives
                // ^/w/apps/web/vite\.config\.ts\.timestamp-[0-9]+-[0-9a-f]+\.mjs$, which JSON
                // encoding then quotes for the profile.
                val pattern = "^" + config.toString().map { character ->
                    if (character in "\\.^$|?*+()[]{}") "\\$character" else character.toString()
                }.joinToString("") + "\\.timestamp-[0-9]+-[0-9a-f]+\\.mjs$"
                "(allow file-write* (regex ${deliveryJson.encodeToString(String.serializer(), pattern)}))"
            } ?: ""
            // Collects every parent of every granted path. For /a/b/c that is /a/b, /a and /, so
            // tools can walk down to paths they may use.
            val ancestorDirectories = (reads + writeRoots + system + supportReads + supportMetadata).flatMap { root ->
                generateSequence(root.parent) { it.parent }.toList()
            }
            // Ancestors and metadata paths get exact-path metadata reads only, with no subpath
            // rights below them.
            val ancestors = profileLiterals((ancestorDirectories + supportMetadata).distinct())
            // Empty when no Xcode support is given, leaving a blank line in the profile.
            val support = nativeSupport?.let {
                """
                (allow file-read* ${(it.libraries.distinct().profilePaths())} ${profileLiterals(it.files)})
                (allow file-map-executable ${(it.libraries.distinct().profilePaths())})
                """.trimIndent()
            } ?: ""
            // Everything is denied unless listed. Listing is allowed for ancestor directories,
            // writes go only to write roots and /dev/null, and the network rules come after the
            // general denial so that only localhost traffic is listed.
            return """
                (version 1)
                (deny default)
                (allow process-fork)
                (allow process-exec ${(reads + system).distinct().profilePaths()})
                (allow signal (target self))
                (allow sysctl-read)
                (allow mach-lookup)
                (deny mach-lookup (global-name "com.apple.securityd"))
                (deny appleevent-send)
                (allow file-read* ${(reads + writeRoots + system).distinct().profilePaths()}
                  (literal "/") (literal "/dev/null") (literal "/dev/random") (literal "/dev/urandom"))
                (allow file-read-metadata $ancestors)
                (allow file-read-data (require-all (vnode-type DIRECTORY) (require-any ${profileLiterals(ancestorDirectories)})))
                (allow file-map-executable ${(reads + writeRoots + system).distinct().profilePaths()})
                $support
                (allow file-write* ${writeRoots.distinct().profilePaths()} (literal "/dev/null"))
                $viteTemporary
                (deny network*)
                (allow network-bind (local ip "localhost:*"))
                (allow network-inbound (local ip "localhost:*"))
                (allow network-outbound (remote ip "localhost:*"))
            """.trimIndent() + "\n"
        }

        /**
         * Each path becomes a subpath rule covering it and everything below it. JSON encoding
         * supplies the quoting and escaping.
         */
        private fun List<Path>.profilePaths() = joinToString(" ") {
            "(subpath ${deliveryJson.encodeToString(String.serializer(), it.toString())})"
        }

        /**
         * Removes duplicates. Each literal matches only that exact path.
         */
        private fun profileLiterals(paths: List<Path>) =
            paths.distinct().joinToString(" ") {
                "(literal ${deliveryJson.encodeToString(String.serializer(), it.toString())})"
            }
    }
}
