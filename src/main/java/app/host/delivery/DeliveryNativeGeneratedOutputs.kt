/*
 * Keeps untracked native build output under one directory apart from source while checks run.
 * capture reads a NUL-separated working-tree status into a catalogue of each output file's hash,
 * size and mode. requireAuthority ties operator approval to that catalogue's hash. prepare
 * archives the output once and writes the first receipt. requireCurrent proves the tree still
 * matches the latest receipt, and finishCheck archives what a check left behind in a new receipt
 * chained to the old one. Receipts are found through one pointer artifact per worktree, which
 * prepare and finishCheck rewrite last. prepare must therefore run before requireCurrent, whose
 * boundary finishCheck then consumes.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Untracked native build output under apps/mobile/.cxx is never source: it is catalogued by exact
 * bytes, archived into owned storage before a check may touch it, and every later check records
 * what it left behind against its predecessor, so no output is silently absorbed or lost.
 */
internal object DeliveryNativeGeneratedOutputs {
    /**
     * A path is output only when it equals this root or lies below it after a slash, so a sibling
     * such as apps/mobile/.cxxtmp counts as source.
     */
    private const val OUTPUT_ROOT = "apps/mobile/.cxx"
    private const val MAX_FILES = 20_000
    /**
     * 2 GiB (2,147,483,648 bytes), summed over every catalogued file; this total is checked only
     * after every file has been read and hashed.
     */
    private const val MAX_BYTES = 2L * 1024 * 1024 * 1024

    /** The catalogue of current untracked native output, or null when there is none. */
    fun capture(store: DeliveryStore, worktree: Path, status: String, tracked: String): DeliveryNativeOutputCatalogue? {
        require(tracked.isEmpty()) { "Native build output must never be tracked source" }
        // Empty pieces are dropped, so a trailing separator adds no entry and an empty status
        // yields none, making capture return null.
        val entries = status.split('\u0000').filter { it.isNotEmpty() }
        val outputs = linkedSetOf<String>()
        val source = linkedSetOf<String>()
        var index = 0
        while (index < entries.size) {
            val entry = entries[index++]
            // Each entry is two status letters, a space, then the path: for "??
            // apps/mobile/.cxx/a.o" the path starts at index 3. Anything shorter than four
            // characters or without that space is refused.
            require(entry.length >= 4 && entry[2] == ' ') { "Malformed exact working-tree status" }
            val path = entry.substring(3)
            val renamed = entry.take(2).any { it == 'R' || it == 'C' }
            // A rename or copy is followed by a second entry holding the other path, consumed here
            // by advancing index. If either path lies under the output root, the pair counts as
            // output, and because such an entry never starts with "?? " it is then refused.
            val other = if (renamed) entries.getOrNull(index++) ?: error("Renamed working-tree status is incomplete") else null
            if (isOutput(path) || other?.let(::isOutput) == true) {
                // Only untracked files may be output; a modified or staged path there is source.
                require(entry.startsWith("?? ")) { "Native output path carries tracked changes: $path" }
                outputs += path
            } else {
                // Paths outside the root are kept in the catalogue as source, but the comparisons
                // made through outputs ignore them.
                source += path
                other?.let { source += it }
            }
        }
        if (outputs.isEmpty()) return null
        require(outputs.size <= MAX_FILES) { "Native output catalogue exceeds its file bound" }
        // The root and each file are resolved through the ownership boundary. Each file must also
        // stay under the root and be a regular file itself, not a link.
        val root = store.ownershipBoundary.requireOwned(worktree)
        val files = outputs.associateWith { relative ->
            val file = store.ownershipBoundary.requireOwned(root.resolve(relative))
            require(file.startsWith(root) && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                "Native output must be an owned regular file: $relative"
            }
            val bytes = Files.readAllBytes(file)
            // Git-style modes: 100755 when this process finds the file executable, otherwise
            // 100644.
            DeliveryNativeOutputFile(deliveryHash(bytes), bytes.size.toLong(), if (Files.isExecutable(file)) "100755" else "100644")
        }
        require(files.values.sumOf { it.sizeBytes } <= MAX_BYTES) { "Native output catalogue exceeds its byte bound" }
        return DeliveryNativeOutputCatalogue(files, outputs, source)
    }

    /** Existing output may be preserved only under operator authority bound to its exact catalogue. */
    fun requireAuthority(store: DeliveryStore, authority: String, catalogue: DeliveryNativeOutputCatalogue) {
        store.controls()
        // Lines are trimmed and matched whole, so each directive needs a line of its own. Any
        // change to a file's hash, size, mode or to the path sets gives a different catalogue
        // hash, which voids the approval.
        val directives = authority.lineSequence().map(String::trim).toSet()
        require(
            "NATIVE_MOBILE_GENERATED_OUTPUT_PREPARATION=AUTHORISED" in directives &&
                "NATIVE_MOBILE_GENERATED_OUTPUT_CATALOGUE_SHA256=${catalogueHash(catalogue)}" in directives,
        ) { "Existing native build outputs require explicit hash-bound preservation authority" }
    }

    /**
     * Archives the catalogued output and records the preparation receipt for [directory]. Returns the
     * receipt reference when output was preserved, or null when there was none or it was already
     * prepared.
     */
    fun prepare(
        store: DeliveryStore,
        worktree: Path,
        directory: String,
        catalogue: DeliveryNativeOutputCatalogue?,
        tracked: String,
        guard: () -> Unit,
        recapture: () -> DeliveryNativeOutputCatalogue?,
    ): String? {
        // The guard runs before anything is read and again after archiving, so a condition that
        // lapses during archiving stops the receipt from being saved.
        guard()
        require(tracked.isEmpty()) { "Native build output must never be tracked source" }
        val ref = "$directory/native-output-preparation.json"
        // An existing receipt makes a repeat call a no-op that returns null. The repeat must still
        // name the same worktree and find output matching what was archived.
        if (store.artifactExists(ref)) {
            val prior = receipt(store, ref)
            require(prior.worktree == worktree.toString() && outputs(recapture()) == outputs(readCatalogue(store, prior))) {
                "A prepared native output catalogue cannot change"
            }
            return null
        }
        // With a null catalogue, an empty catalogue and an empty archive are still recorded, so
        // requireCurrent later finds a receipt for this worktree.
        val receipt = record(store, worktree, "$directory/native-output", catalogue, null, null)
        guard()
        // The archive must still describe the worktree once it is durable.
        require(outputs(recapture()) == outputs(catalogue)) { "Native output changed during its preservation" }
        // The receipt is saved and the pointer moved only after the recheck, so the pointer never
        // names a receipt whose output differed from the tree at that recheck.
        store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryNativeOutputReceipt.serializer(), receipt))
        point(store, worktree, ref)
        return if (catalogue == null) null else ref
    }

    /** The recorded boundary for [worktree], which must still match its current output exactly. */
    fun requireCurrent(store: DeliveryStore, worktree: Path, status: String, tracked: String): DeliveryNativeOutputBoundary {
        val ref = current(store, worktree)
        val receipt = receipt(store, ref)
        // An absent or empty recorded catalogue stands for no output. Any current output then
        // fails the comparison, because capture returns a non-null catalogue.
        val catalogue = readCatalogue(store, receipt) ?: DeliveryNativeOutputCatalogue(emptyMap(), emptySet(), emptySet())
        require(receipt.worktree == worktree.toString() && outputs(capture(store, worktree, status, tracked)) == outputs(catalogue)) {
            "Native output differs from its recorded preservation"
        }
        // The marker is rebuilt from the stored fields and must hash to markerSha256, so an edit
        // to the receipt's worktree, catalogue hash, archive hash or predecessor hash is caught.
        val marker = marker(receipt)
        require(deliveryHash(marker) == receipt.markerSha256) { "Native output marker changed" }
        return DeliveryNativeOutputBoundary(ref, receipt, catalogue, marker)
    }

    /** Records what the executed check left in the output tree, chained to the prior receipt. */
    fun finishCheck(
        store: DeliveryStore,
        worktree: Path,
        prefix: String,
        boundary: DeliveryNativeOutputBoundary,
        executed: DeliveryWriterValidationResult,
        guard: () -> Unit,
        status: () -> String,
        tracked: () -> String,
    ): DeliveryWriterValidationResult {
        guard()
        // The predecessor receipt on disk must equal, by hash, a fresh encoding of the boundary's
        // copy. This depends on a receipt encoding to the same JSON both times.
        require(deliveryHash(store.readArtifact(boundary.receiptRef)) == deliveryHash(
            deliveryJson.encodeToString(DeliveryNativeOutputReceipt.serializer(), boundary.receipt),
        )) { "Native output predecessor changed during the check" }
        val validationRef = "$prefix-validation.json"
        val validation = deliveryJson.encodeToString(DeliveryWriterValidationResult.serializer(), executed)
        // Saved before the new receipt is built, because record reads it back to fill
        // validationSha256.
        store.saveArtifact(validationRef, validation)
        val after = capture(store, worktree, status(), tracked())
        // The new receipt names the previous one as its predecessor, chaining each check to the
        // state before it. Because archives are never replaced, every check needs its own prefix.
        val receipt = record(store, worktree, prefix, after, boundary.receiptRef, validationRef)
        guard()
        // A second capture must match the one just archived; any difference stops here, leaving
        // the earlier receipt current.
        require(outputs(capture(store, worktree, status(), tracked())) == outputs(after)) { "Native output changed while it was recorded" }
        val ref = "$prefix-receipt.json"
        store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryNativeOutputReceipt.serializer(), receipt))
        point(store, worktree, ref)
        // The check result is returned unchanged; this method only records evidence.
        return executed
    }

    private fun isOutput(path: String) = path == OUTPUT_ROOT || path.startsWith("$OUTPUT_ROOT/")

    /**
     * Only the file records and the output path set are compared, and a null catalogue counts as
     * empty on either side.
     */
    private fun outputs(catalogue: DeliveryNativeOutputCatalogue?) = catalogue?.files.orEmpty() to catalogue?.untrackedPaths.orEmpty()

    private fun catalogueHash(catalogue: DeliveryNativeOutputCatalogue) =
        deliveryHash(deliveryJson.encodeToString(DeliveryNativeOutputCatalogue.serializer(), catalogue))

    /**
     * markerSha256 is not among the joined fields, so the blank placeholder used in record cannot
     * affect the marker's hash.
     */
    private fun marker(receipt: DeliveryNativeOutputReceipt) =
        "${receipt.worktree}\n${receipt.catalogueSha256}\n${receipt.archiveSha256}\n${receipt.predecessorSha256.orEmpty()}"

    private fun record(
        store: DeliveryStore,
        worktree: Path,
        prefix: String,
        catalogue: DeliveryNativeOutputCatalogue?,
        predecessorRef: String?,
        validationRef: String?,
    ): DeliveryNativeOutputReceipt {
        // Names derive from the prefix: prepare's prefix gives native-output-catalogue.json and
        // native-output-archive.zip under its directory.
        val catalogueRef = "$prefix-catalogue.json"
        val text = deliveryJson.encodeToString(
            DeliveryNativeOutputCatalogue.serializer(),
            catalogue ?: DeliveryNativeOutputCatalogue(emptyMap(), emptySet(), emptySet()),
        )
        store.saveArtifact(catalogueRef, text)
        val archiveRef = "$prefix-archive.zip"
        val archive = archive(store, worktree, catalogue, archiveRef)
        val unmarked = DeliveryNativeOutputReceipt(
            worktree = worktree.toString(),
            catalogueRef = catalogueRef,
            catalogueSha256 = deliveryHash(text),
            archiveRef = archiveRef,
            archiveSha256 = archive,
            markerSha256 = "",
            predecessorRef = predecessorRef,
            predecessorSha256 = predecessorRef?.let { deliveryHash(store.readArtifact(it)) },
            validationRef = validationRef,
            validationSha256 = validationRef?.let { deliveryHash(store.readArtifact(it)) },
        )
        // Hashing the marker of the blank-marker receipt gives the value requireCurrent recomputes
        // from the saved one.
        return unmarked.copy(markerSha256 = deliveryHash(marker(unmarked)))
    }

    /** Copies every catalogued file into one owned archive, verifying each against the catalogue. */
    private fun archive(store: DeliveryStore, worktree: Path, catalogue: DeliveryNativeOutputCatalogue?, ref: String): String {
        val boundary = store.ownershipBoundary
        val target = boundary.requireOwned(store.root.resolve(ref))
        Files.createDirectories(target.parent)
        // An existing archive is never overwritten, so a reused prefix fails here instead of
        // replacing preserved output.
        require(!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) { "A native output archive is never replaced" }
        // Entries go in sorted path order with a zero timestamp, so the archive's layout follows
        // only paths and bytes. Each file is re-read and must still match its catalogued hash.
        ZipOutputStream(Files.newOutputStream(target)).use { zip ->
            catalogue?.files.orEmpty().toSortedMap().forEach { (relative, expected) ->
                val bytes = Files.readAllBytes(boundary.requireOwned(worktree.resolve(relative)))
                require(deliveryHash(bytes) == expected.sha256) { "Native output changed before it was archived: $relative" }
                zip.putNextEntry(ZipEntry(relative).apply { time = 0 })
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        // The hash covers the finished archive, read back after the stream has closed.
        return deliveryHash(Files.readAllBytes(target))
    }

    private fun readCatalogue(store: DeliveryStore, receipt: DeliveryNativeOutputReceipt): DeliveryNativeOutputCatalogue? {
        val text = store.readArtifact(receipt.catalogueRef)
        require(deliveryHash(text) == receipt.catalogueSha256) { "Native output catalogue changed" }
        // A catalogue with no files reads as null, matching capture's null for no output.
        return deliveryJson.decodeFromString(DeliveryNativeOutputCatalogue.serializer(), text).takeIf { it.files.isNotEmpty() }
    }

    private fun receipt(store: DeliveryStore, ref: String) =
        deliveryJson.decodeFromString(DeliveryNativeOutputReceipt.serializer(), store.readArtifact(ref))

    /**
     * The first 24 characters of the worktree path's hash give one pointer location per worktree.
     */
    private fun currentRef(worktree: Path) = "Artifacts/NativeOutputs/${deliveryHash(worktree.toString()).take(24)}/current.json"

    private fun current(store: DeliveryStore, worktree: Path): String {
        val pointer = deliveryJson.decodeFromString(
            MapSerializer(String.serializer(), String.serializer()),
            store.readArtifact(currentRef(worktree)),
        )
        // The stored worktree must match exactly, so two paths whose hashes share that prefix
        // cannot use each other's receipt.
        require(pointer["worktree"] == worktree.toString()) { "Native output pointer names another worktree" }
        return checkNotNull(pointer["receiptRef"])
    }

    private fun point(store: DeliveryStore, worktree: Path, ref: String) {
        store.saveArtifact(
            currentRef(worktree),
            deliveryJson.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                mapOf("worktree" to worktree.toString(), "receiptRef" to ref),
            ),
        )
    }
}
