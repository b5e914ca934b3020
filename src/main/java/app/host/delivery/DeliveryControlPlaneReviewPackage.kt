/*
 * Builds a review package from material bytes and captured sources, then checks it again in full.
 * create hashes the material and each source, splits both into byte-bounded sections, and records
 * everything in a manifest whose own hash is stored beside it. It then calls verify against the
 * same target. verify re-derives every hash, size, ordering, section list and byte range from the
 * Base64 payloads, so a decoded package is held to the same checks as a new one. render and
 * requireSecretClear read only the stored payloads and re-check section hashes before emitting
 * text.
 */
package app.host.delivery

import app.host.security.SecretScrubGuard
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64

@Serializable
internal data class DeliveryControlPlaneReviewPackage(
    val manifest: DeliveryReviewManifest,
    val manifestSha256: String,
    val materialBase64: String,
    val sources: List<DeliveryReviewSourcePayload>
) {
    fun encode(): String = reviewPackageJson.encodeToString(this)

    fun verify(target: DeliveryControlPlaneReviewTarget) {
        // The manifest hash is recomputed with reviewPackageJson, so it matches only when the
        // manifest encodes exactly as it did in create.
        require(
            manifest.kind == "CONTROL_PLANE_BYTE_SAFE_REVIEW_PACKAGE_V2" &&
                manifest.targetBindingSha256 == deliveryHash(deliveryJson.encodeToString(target)) &&
                manifestSha256 == deliveryHash(reviewPackageJson.encodeToString(manifest))
        ) { "Review package manifest or exact source target changed" }

        // decode refuses any Base64 that does not re-encode to the same text.
        val material = decode(materialBase64)
        require(
            material.isNotEmpty() &&
                material.size <= MAX_MATERIAL_BYTES &&
                material.size == manifest.materialBytes &&
                deliveryHash(material) == manifest.materialSha256
        ) { "Complete review material is missing, modified or outside its existing bound" }
        // Called only for its require: the material must be valid UTF-8 that round-trips byte for
        // byte.
        exactUtf8(material)

        val ids = manifest.files.map { it.id }
        val paths = manifest.files.map { it.path }
        val sourceIds = sources.map { it.sourceId }
        // paths equal to paths.sorted().distinct() means strictly ascending with no repeats, ids
        // must run file-0000, file-0001, … in order, and attachments must follow that same order.
        require(
            manifest.files.isNotEmpty() &&
                manifest.files.size <= 200 &&
                paths == paths.sorted().distinct() &&
                ids == manifest.files.indices.map(::fileId) &&
                sourceIds == ids
        ) { "Source attachments must be unique, complete and deterministically ordered" }

        var totalAttachmentBytes = 0L
        manifest.files.forEach { file ->
            require(
                file.purpose in setOf("CURRENT_SOURCE", "COMMITTED_DEPENDENCY_SOURCE") &&
                    !file.path.startsWith('/') &&
                    file.path.split('/').none { it in setOf("", ".", "..") } &&
                    file.path.none { it == '\u0000' || it == '\r' || it == '\n' || it == '\\' }
            )
            val bytes = sourceBytes(file.id)
            require(
                bytes.size <= MAX_SOURCE_BYTES &&
                    bytes.size == file.bytes &&
                    deliveryHash(bytes) == file.sha256
            ) { "Original source attachment bytes do not match their file hash" }
            exactUtf8(bytes)
            // addExact throws on Long overflow instead of wrapping past the 16,000,000 bound.
            totalAttachmentBytes = Math.addExact(totalAttachmentBytes, bytes.size.toLong())
            require(totalAttachmentBytes <= MAX_ATTACHMENT_BYTES) {
                "Complete source context cannot be represented within the attachment bound"
            }
            // The declared part count must match a fresh split of the attachment, for example 2
            // for a 30,000-byte file.
            require(file.contextParts == sections(bytes, "context-${file.id}", file.id).size)
        }

        // Maps compare without regard to order, so current sources must cover exactly the target
        // paths and hashes; associate keeps the last entry for a repeated path.
        val targetFiles = target.files.associate { it.path to it.sha256 }
        val current = manifest.files.filter { it.purpose == "CURRENT_SOURCE" }.associate { it.path to it.sha256 }
        require(current == targetFiles) { "Every exact target file must have its unchanged independently hashed source attachment" }
        require(
            manifest.requiredSections == sections(material, "required") &&
                manifest.contextSections == manifest.files.flatMap {
                    sections(sourceBytes(it.id), "context-${it.id}", it.id)
                }
        ) { "Missing, duplicated, reordered or modified review sections are refused" }
        // Ranges must appear in file order, one for each file flagged fullSourcePresented and none
        // for the others.
        require(manifest.sourceRanges.map { it.sourceId } == manifest.files.filter { it.fullSourcePresented }.map { it.id }) {
            "Every presented full source must have one exact byte range"
        }
        manifest.sourceRanges.forEach { range ->
            require(range.startByte in 0..range.endByte && range.endByte <= material.size)
            val file = manifest.files.single { it.id == range.sourceId }
            val presented = material.copyOfRange(range.startByte, range.endByte)
            // The slice of material must be byte-identical to the attachment, not just share its
            // hash.
            require(
                range.sha256 == file.sha256 &&
                    deliveryHash(presented) == file.sha256 &&
                    presented.contentEquals(sourceBytes(file.id))
            ) { "Presentation formatting changed or omitted original source bytes" }
        }
    }

    fun sectionIds(): List<String> = manifest.requiredSections.map { it.id }

    /**
     * Ids may come from either section list; single throws if an id is unknown.
     */
    fun render(ids: List<String>): String {
        require(ids.distinct().size == ids.size)
        return buildString {
            ids.forEach { id ->
                val section = (manifest.requiredSections + manifest.contextSections).single { it.id == id }
                // A section without sourceId is cut from the material; otherwise it is cut from
                // its source attachment.
                val complete = section.sourceId?.let(::sourceBytes) ?: decode(materialBase64)
                val bytes = complete.copyOfRange(section.startByte, section.endByte)
                // Section bounds come from the manifest, so the hash is re-checked before any
                // bytes are emitted.
                require(deliveryHash(bytes) == section.sha256) { "Submitted review section bytes changed" }
                append("SECTION_METADATA=")
                append(reviewPackageJson.encodeToString(section))
                append("\nSOURCE_PAYLOAD_UTF8_BYTES=")
                // The count is in bytes, not characters: a section holding "é\n" writes 3.
                append(bytes.size)
                append('\n')
                append(exactUtf8(bytes))
                append("\nEND_LENGTH_DELIMITED_SECTION=")
                append(id)
                append('\n')
            }
        }
    }

    /**
     * Despite the name, required sections are matched too.
     */
    fun contextExists(id: String): Boolean =
        (manifest.requiredSections + manifest.contextSections).any { it.id == id }

    fun requireSecretClear(ids: List<String>) {
        // The whole material is always scanned; the ids narrow only which source attachments are
        // scanned, and each is scanned once.
        SecretScrubGuard.requireClear(exactUtf8(decode(materialBase64)))
        manifest.contextSections.filter { it.id in ids }.mapNotNull { it.sourceId }.distinct().forEach {
            SecretScrubGuard.requireClear(exactUtf8(sourceBytes(it)))
        }
    }

    /**
     * Leaves out source ranges, context sections and all payloads.
     */
    fun overview(): String = reviewPackageJson.encodeToString(
        DeliveryReviewOverview(
            manifest.targetBindingSha256,
            manifestSha256,
            manifest.materialSha256,
            manifest.materialBytes,
            manifest.requiredSections,
            manifest.files
        )
    )

    /**
     * single throws when zero or several payloads carry the id.
     */
    private fun sourceBytes(id: String): ByteArray =
        decode(sources.single { it.sourceId == id }.base64)

    companion object {
        const val SECTION_BYTES: Int = 22_000
        const val MAX_MATERIAL_BYTES: Int = 600_000
        const val MAX_SOURCE_BYTES: Int = 2_000_000
        const val MAX_ATTACHMENT_BYTES: Long = 16_000_000L

        fun decodePackage(text: String): DeliveryControlPlaneReviewPackage =
            reviewPackageJson.decodeFromString(text)

        internal fun exactUtf8(bytes: ByteArray): String {
            // REPORT makes malformed or unmappable input throw instead of being replaced.
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            // Re-encoding must reproduce the exact input, so any decode that changed the bytes is
            // refused.
            require(text.toByteArray(Charsets.UTF_8).contentEquals(bytes)) {
                "Required review source cannot be represented without byte normalization"
            }
            return text
        }

        // Splits into chunks of at most SECTION_BYTES, never inside a UTF-8 sequence or CRLF,
        // preferring to end each chunk right after a newline.
        internal fun sections(bytes: ByteArray, prefix: String, sourceId: String? = null): List<DeliveryReviewSection> {
            exactUtf8(bytes)
            val result = mutableListOf<DeliveryReviewSection>()
            var start = 0
            while (start < bytes.size) {
                var end = minOf(bytes.size, start + SECTION_BYTES)
                if (end < bytes.size) {
                    // Steps back past continuation bytes (10xxxxxx) so the cut lands on the lead
                    // byte of a character.
                    while (end > start && (bytes[end].toInt() and 0xC0) == 0x80) end--
                    if (end > start && bytes[end - 1] == '\r'.code.toByte() && bytes[end] == '\n'.code.toByte()) end--
                    (end - 1 downTo start).firstOrNull { bytes[it] == '\n'.code.toByte() }?.let { end = it + 1 }
                }
                // Backing off could reach start only on a run of continuation bytes, which the
                // earlier UTF-8 check rules out.
                require(end > start)
                result += DeliveryReviewSection(
                    "$prefix-" + result.size.toString().padStart(4, '0'),
                    start,
                    end,
                    deliveryHash(bytes.copyOfRange(start, end)),
                    sourceId
                )
                start = end
            }
            return result
        }

        // Index 7 gives "file-0007", the form verify expects at that position.
        private fun fileId(index: Int): String = "file-" + index.toString().padStart(4, '0')

        internal fun create(
            target: DeliveryControlPlaneReviewTarget,
            material: ByteArray,
            source: List<DeliveryReviewCapturedSource>
        ): DeliveryControlPlaneReviewPackage {
            // Only the material bound is checked here; every other rule is left to the verify call
            // at the end.
            require(material.size <= MAX_MATERIAL_BYTES)
            // Sorting by path gives the ascending order verify requires, but repeated paths
            // survive here and are refused there.
            val ordered = source.sortedBy { it.path }
            val files = ordered.mapIndexed { index, file ->
                val id = fileId(index)
                DeliveryReviewFile(
                    id,
                    file.path,
                    file.purpose,
                    file.bytes.size,
                    deliveryHash(file.bytes),
                    file.range != null,
                    sections(file.bytes, "context-$id", id).size
                )
            }
            // Each range takes the captured pair as start and end bytes and records the whole file
            // hash that verify compares against the slice.
            val ranges = files.zip(ordered).mapNotNull { (file, captured) ->
                captured.range?.let { DeliveryReviewSourceRange(file.id, it.first, it.second, file.sha256) }
            }
            val manifest = DeliveryReviewManifest(
                targetBindingSha256 = deliveryHash(deliveryJson.encodeToString(target)),
                materialBytes = material.size,
                materialSha256 = deliveryHash(material),
                files = files,
                sourceRanges = ranges,
                requiredSections = sections(material, "required"),
                contextSections = files.zip(ordered).flatMap { (file, captured) ->
                    sections(captured.bytes, "context-${file.id}", file.id)
                }
            )
            // Hashed with the same Json instance that verify uses to recompute manifestSha256.
            val encodedManifest = reviewPackageJson.encodeToString(manifest)
            return DeliveryControlPlaneReviewPackage(
                manifest,
                deliveryHash(encodedManifest),
                encodeBytes(material),
                files.zip(ordered).map { (file, captured) -> DeliveryReviewSourcePayload(file.id, encodeBytes(captured.bytes)) }
            ).also { it.verify(target) }
        }

        private fun encodeBytes(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        private fun decode(text: String): ByteArray =
            Base64.getDecoder().decode(text).also {
                // Java's decoder accepts missing padding, so "QQ" decodes but re-encodes as "QQ=="
                // and is refused.
                require(encodeBytes(it) == text) { "Noncanonical source attachment encoding is refused" }
            }
    }
}

/**
 * encodeDefaults includes default-valued fields, so manifest hashes cover every property.
 */
internal val reviewPackageJson = Json { encodeDefaults = true }
/**
 * The schema fixes role to SECURITY_REVIEWER, requires changes to be an empty array and allows no
 * extra properties at either level.
 */
internal val controlPlanePackageReviewOutputSchema: JsonObject =
    Json.parseToJsonElement(
        """
    {"type":"object","required":["proposal","reviewedSectionIds","requiredContextSectionIds","reviewComplete"],
     "additionalProperties":false,"properties":{
      "proposal":{"type":"object","required":["role","summary","verdict","changes","findings"],
       "additionalProperties":false,"properties":{
        "role":{"const":"SECURITY_REVIEWER"},"summary":{"type":"string"},
        "verdict":{"enum":["APPROVE_STATIC","REVISE","BLOCKED"]},
        "changes":{"type":"array","const":[]},"findings":{"type":"array","items":{"type":"string"}}}},
      "reviewedSectionIds":{"type":"array","items":{"type":"string"},"uniqueItems":true},
      "requiredContextSectionIds":{"type":"array","items":{"type":"string"},"uniqueItems":true},
      "reviewComplete":{"type":"boolean"}}}
""",
    ).let {
        // Parsing fails at initialization if the literal is not a JSON object.
        require(it is JsonObject)
        it
    }
