/*
 * Loads markdown knowledge documents that may carry a simple frontmatter header, taking them from
 * bundled classpath resources and from any vault directories that exist on disk, merges them by
 * id, and serves them as a catalog or as keyword-ranked citations. Both catalog and
 * retrieveCitationsForTopics go through loadDocuments. On each call it computes a cheap signature
 * of the top-level .md files in each existing directory and returns the cached list when that
 * signature is unchanged. The three volatile fields are the shared cache state.
 * parseMarkdownDocument turns raw text into a KnowledgeDocument and fills in defaults for any
 * missing header fields.
 */
package app.host.commercial

import kotlinx.serialization.Serializable
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/**
 * Directory order matters: when two directories hold documents with the same id, the one listed
 * earlier wins.
 */
class CalderKnowledgeService(
    private val vaultDirectories: List<Path> = defaultKnowledgeDirectories(),
) {
    /**
     * Holds either the last non-empty merged list, sorted by id, or the classpath-only list; an
     * empty value means nothing usable has been loaded yet.
     */
    @Volatile
    private var cachedDocuments: List<KnowledgeDocument> = emptyList()
    /**
     * Reported by catalog; it switches to the first existing vault directory after a non-empty
     * merge and back to the classpath label after a classpath reload.
     */
    @Volatile
    private var cachedSourceRoot: String = "classpath:/calder/knowledge"
    /**
     * Starts at -1, so the first filesystem load is not treated as a cache hit unless the computed
     * signature happens to equal -1.
     */
    @Volatile
    private var lastFilesystemSignature: Long = -1L

    /**
     * loadedAt is stamped when catalog is called, not when the documents were read.
     */
    @Serializable
    data class CalderKnowledgeCatalogDto(
        val loadedAt: String,
        val sourceRoot: String,
        val documentCount: Int,
        val documents: List<CalderKnowledgeDocumentSummaryDto>,
    )

    @Serializable
    data class CalderKnowledgeDocumentSummaryDto(
        val id: String,
        val title: String,
        val documentType: String,
        val version: String,
        val status: String,
        val owner: String,
        val relatedDocuments: List<String>,
        val sourcePath: String,
        val lastModifiedEpochMs: Long,
        val summary: String,
    )

    /**
     * excerpt is the document summary, and citationTag has the form "[id vversion]", for example
     * "[CALDER-KB-UNKNOWN v1.0.0]".
     */
    @Serializable
    data class CalderKnowledgeCitationDto(
        val id: String,
        val title: String,
        val documentType: String,
        val version: String,
        val status: String,
        val owner: String,
        val sourcePath: String,
        val excerpt: String,
        val citationTag: String,
    )

    /**
     * summary is derived from the first paragraph of the body, and bodyMarkdown is the text that
     * follows the frontmatter, trimmed.
     */
    @Serializable
    data class KnowledgeDocument(
        val id: String,
        val title: String,
        val documentType: String,
        val version: String,
        val status: String,
        val owner: String,
        val relatedDocuments: List<String>,
        val sourcePath: String,
        val lastModifiedEpochMs: Long,
        val summary: String,
        val bodyMarkdown: String,
    )

    fun loadDocuments(forceRefresh: Boolean = false): List<KnowledgeDocument> {
        val existingDirs = vaultDirectories.filter { Files.isDirectory(it) }
        if (existingDirs.isNotEmpty()) {
            // The fold is order-sensitive and wraps silently on overflow; for signatures a and b
            // it yields (17*31 + a)*31 + b.
            val currentSig = existingDirs.fold(17L) { acc, dir -> acc * 31L + computeDirectorySignature(dir) }
            // The cache is reused only when it is non-empty, the signature is unchanged and no
            // refresh was forced.
            if (!forceRefresh && cachedDocuments.isNotEmpty() && currentSig == lastFilesystemSignature) {
                return cachedDocuments
            }
            // Classpath documents form the baseline; vault files override them by id.
            val mergedByIdInsertion = linkedMapOf<String, KnowledgeDocument>()
            for (doc in loadFromClasspath()) mergedByIdInsertion[doc.id] = doc
            // Directories are applied in reverse, so the earliest-listed one overwrites last. With
            // the default list, the environment directory therefore beats the working-directory
            // vault, and both beat classpath copies.
            for (dir in existingDirs.asReversed()) {
                val fromDir = loadFromFilesystem(dir)
                for (doc in fromDir) mergedByIdInsertion[doc.id] = doc
            }
            val merged = mergedByIdInsertion.values
            // Sorting by id makes the output order independent of which source supplied each
            // document.
            val usableMerged = merged.sortedBy { it.id }
            // An empty merge falls through to the classpath branch below without updating the
            // signature.
            if (usableMerged.isNotEmpty()) {
                cachedDocuments = usableMerged
                // Record the first existing vault directory as the source root.
                cachedSourceRoot = existingDirs.first().toString()
                lastFilesystemSignature = currentSig
                return cachedDocuments
            }
        }
        /**
         * Without a forced refresh, a non-empty earlier result, possibly vault-derived, is kept
         * along with its source root rather than being replaced.
         */
        if (cachedDocuments.isEmpty() || forceRefresh) {
            cachedDocuments = loadFromClasspath()
            cachedSourceRoot = "classpath:/calder/knowledge"
        }
        return cachedDocuments
    }

    fun catalog(forceRefresh: Boolean = false): CalderKnowledgeCatalogDto {
        val docs = loadDocuments(forceRefresh = forceRefresh)
        return CalderKnowledgeCatalogDto(
            loadedAt = Instant.now().toString(),
            sourceRoot = cachedSourceRoot,
            documentCount = docs.size,
            documents = docs.map {
                CalderKnowledgeDocumentSummaryDto(
                    id = it.id,
                    title = it.title,
                    documentType = it.documentType,
                    version = it.version,
                    status = it.status,
                    owner = it.owner,
                    relatedDocuments = it.relatedDocuments,
                    sourcePath = it.sourcePath,
                    lastModifiedEpochMs = it.lastModifiedEpochMs,
                    summary = it.summary,
                )
            },
        )
    }

    fun retrieveCitationsForTopics(
        queryOrTopic: String,
        maxResults: Int = 4,
    ): List<CalderKnowledgeCitationDto> {
        val docs = loadDocuments()
        if (docs.isEmpty()) {
            return emptyList()
        }
        // The query is lowercased, split on anything other than a-z and 0-9, stripped of tokens
        // shorter than three characters, and deduplicated. For example, "Runway & hire plan?"
        // becomes {runway, hire, plan}.
        val normalizedTokens = queryOrTopic.lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 3 }
            .toSet()
        return docs
            .map { doc ->
                val haystack = "${doc.id} ${doc.title} ${doc.documentType} ${doc.bodyMarkdown}".lowercase()
                // Each token found as a substring anywhere in the haystack adds 10, so "plan" also
                // matches "planning".
                var score = normalizedTokens.count { token -> haystack.contains(token) } * 10
                // The topic boosts test the raw query case-insensitively but test the id
                // case-sensitively against upper-case fragments, and they stack. For example,
                // "runway hire" adds 25 + 25 to a document whose id contains FORECASTING.
                if (queryOrTopic.contains("runway", ignoreCase = true) &&
                    (doc.id.contains("METRICS") || doc.id.contains("CALCULATIONS") || doc.id.contains("FORECASTING"))
                ) {
                    score += 25
                }
                if ((queryOrTopic.contains("hire", ignoreCase = true) || queryOrTopic.contains("employ", ignoreCase = true)) &&
                    (doc.id.contains("RECOMMENDATIONS") || doc.id.contains("METHODOLOGY") || doc.id.contains("FORECASTING"))
                ) {
                    score += 25
                }
                if ((queryOrTopic.contains("revenue", ignoreCase = true) || queryOrTopic.contains("15%", ignoreCase = true)) &&
                    (doc.id.contains("FORECASTING") || doc.id.contains("CALCULATIONS") || doc.id.contains("METRICS"))
                ) {
                    score += 25
                }
                if ((queryOrTopic.contains("board", ignoreCase = true) || queryOrTopic.contains("report", ignoreCase = true)) &&
                    (doc.id.contains("REPORTING") || doc.id.contains("RESPONSIBILITIES"))
                ) {
                    score += 30
                }
                if ((queryOrTopic.contains("risk", ignoreCase = true) || queryOrTopic.contains("quality", ignoreCase = true) || queryOrTopic.contains("xero", ignoreCase = true) || queryOrTopic.contains("trial", ignoreCase = true)) &&
                    (doc.id.contains("DATA-QUALITY") || doc.id.contains("METHODOLOGY"))
                ) {
                    score += 30
                }
                doc to score
            }
            .sortedWith(compareByDescending<Pair<KnowledgeDocument, Int>> { it.second }.thenBy { it.first.id })
            .take(maxResults.coerceAtLeast(1))
            .map { it.first }
            .map { doc ->
                CalderKnowledgeCitationDto(
                    id = doc.id,
                    title = doc.title,
                    documentType = doc.documentType,
                    version = doc.version,
                    status = doc.status,
                    owner = doc.owner,
                    sourcePath = doc.sourcePath,
                    excerpt = doc.summary,
                    citationTag = "[${doc.id} v${doc.version}]",
                )
            }
    }

    /**
     * Sums mtime XOR size over the regular .md files directly inside dir, so the result does not
     * depend on listing order. Any I/O failure yields 0.
     */
    private fun computeDirectorySignature(dir: Path): Long {
        return runCatching {
            Files.list(dir).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".md") }
                    .mapToLong { path ->
                        Files.getLastModifiedTime(path).toMillis() xor Files.size(path)
                    }
                    .sum()
            }
        }.getOrDefault(0L)
    }

    private fun loadFromFilesystem(dir: Path): List<KnowledgeDocument> {
        return runCatching {
            // The whole directory is wrapped in a single runCatching, so a read error on any one
            // file makes the entire directory contribute an empty list.
            Files.list(dir).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".md") }
                    .sorted()
                    .map { path ->
                        val raw = Files.readString(path)
                        // A file whose modification time cannot be read still loads, with 0 as its
                        // timestamp.
                        val fileTime = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrDefault(0L)
                        parseMarkdownDocument(
                            raw = raw,
                            sourcePath = "vault/Executives/Calder/Knowledge/${path.fileName}",
                            lastModifiedEpochMs = fileTime,
                        )
                    }
                    .toList()
            }
        }.getOrDefault(emptyList())
    }

    private fun loadFromClasspath(): List<KnowledgeDocument> {
        val resourceNames = listOf(
            "01-calder-responsibilities.md",
            "02-cfo-analysis-methodology.md",
            "03-financial-metric-definitions.md",
            "04-calculation-explanations.md",
            "05-forecasting-guidance.md",
            "06-financial-reporting-templates.md",
            "07-recommendations-methodology.md",
            "08-data-quality-rules.md",
        )
        // The thread's context class loader is preferred, and the class's own loader is used when
        // that is null.
        val classLoader = Thread.currentThread().contextClassLoader ?: CalderKnowledgeService::class.java.classLoader
        return resourceNames.mapNotNull { fileName ->
            val resourcePath = "calder/knowledge/$fileName"
            // A resource that is absent from the classpath is skipped rather than failing the
            // load.
            val stream = classLoader.getResourceAsStream(resourcePath) ?: return@mapNotNull null
            val raw = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            parseMarkdownDocument(
                raw = raw,
                sourcePath = "vault/Executives/Calder/Knowledge/$fileName",
                lastModifiedEpochMs = 0L,
            )
        }
    }

    internal fun parseMarkdownDocument(
        raw: String,
        sourcePath: String,
        lastModifiedEpochMs: Long,
    ): KnowledgeDocument {
        // Line endings are normalized first so that the "---\n" delimiters also match in files
        // saved with CRLF.
        val normalized = raw.replace("\r\n", "\n")
        val frontmatter: Map<String, String>
        val body: String
        val related: List<String>
        if (!normalized.startsWith("---\n")) {
            frontmatter = emptyMap()
            body = normalized
            related = emptyList()
        } else {
            // The closing delimiter is searched for from index 4. A result of -1, or of exactly 4
            // (an empty header), means the whole text is treated as body. For "---\nid:
            // X\n---\nBody", endIndex is 9, the header is "id: X" and the body is "Body".
            val endIndex = normalized.indexOf("\n---\n", startIndex = 4)
            if (endIndex <= 4) {
                frontmatter = emptyMap()
                body = normalized
                related = emptyList()
            } else {
                val yamlBlock = normalized.substring(4, endIndex)
                body = normalized.substring(endIndex + "\n---\n".length).trim()
                val map = mutableMapOf<String, String>()
                val relatedAcc = mutableListOf<String>()
                var inRelated = false
                // Keys split at the first colon, surrounding quotes are stripped from values, and
                // a repeated key keeps its last value. A "relatedDocuments:" line with no value
                // opens list mode, in which following "- item" lines are collected until the next
                // key. An inline value such as "relatedDocuments: [a]" goes into the map only,
                // leaving related empty.
                yamlBlock.lines().forEach { lineRaw ->
                    val line = lineRaw.trim()
                    if (line.isEmpty()) return@forEach
                    if (line.startsWith("- ") && inRelated) {
                        relatedAcc += line.removePrefix("- ").trim().trim('"', '\'')
                        return@forEach
                    }
                    val idx = line.indexOf(':')
                    // Lines with no colon, or that start with one, are ignored.
                    if (idx <= 0) return@forEach
                    val key = line.substring(0, idx).trim()
                    val value = line.substring(idx + 1).trim().trim('"', '\'')
                    if (key == "relatedDocuments" && value.isEmpty()) {
                        inRelated = true
                        return@forEach
                    } else {
                        inRelated = false
                        map[key] = value
                    }
                }
                frontmatter = map
                related = relatedAcc
            }
        }
        // Used as the title only when the header has no title.
        val headingTitle = body.lines().firstOrNull { it.trim().startsWith("# ") }?.trim()?.removePrefix("# ")?.trim()
        // The summary is the first non-blank line that is not a heading, a "[[" link or a "---"
        // line. Bold markers are removed and the result is cut to 220 characters.
        val firstParagraph = body
            .lines()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("[[") && !it.startsWith("---") }
            ?.replace("**", "")
            ?.take(220)
            ?: "Canonical CALDER CFO knowledge specification."
        // Every field falls back to a fixed default, so documents without an id all share
        // CALDER-KB-UNKNOWN and replace one another during the merge.
        return KnowledgeDocument(
            id = frontmatter["id"] ?: "CALDER-KB-UNKNOWN",
            title = frontmatter["title"] ?: headingTitle ?: "CALDER Knowledge Document",
            documentType = frontmatter["documentType"] ?: "CFO_KNOWLEDGE",
            version = frontmatter["version"] ?: "1.0.0",
            status = frontmatter["status"] ?: "ACTIVE",
            owner = frontmatter["owner"] ?: "CALDER_CFO",
            relatedDocuments = related,
            sourcePath = sourcePath,
            lastModifiedEpochMs = lastModifiedEpochMs,
            summary = firstParagraph,
            bodyMarkdown = body,
        )
    }

    companion object {
        /**
         * Candidates are listed in priority order: the environment directory, then the
         * working-directory vault, then the vault two levels up. Whether they exist is checked
         * later, in loadDocuments.
         */
        fun defaultKnowledgeDirectories(): List<Path> {
            val candidates = mutableListOf<Path>()
            val envDir = System.getenv("COLTER_CALDER_KNOWLEDGE_DIR")
            if (!envDir.isNullOrBlank()) {
                candidates.add(Path.of(envDir))
            }
            val cwd = Path.of("").toAbsolutePath().normalize()
            candidates.add(cwd.resolve("vault/Executives/Calder/Knowledge"))
            candidates.add(cwd.resolve("../../vault/Executives/Calder/Knowledge").normalize())
            return candidates
        }
    }
}
