/*
 * Grant for one executive's holdout corpus, pinned by its SHA-256; only code in this module can
 * construct it.
 */
package app.host.executive.benchmark

class SealedHoldoutAccess internal constructor(
    val executiveId: String,
    val corpusSha256: String,
    val candidateVersion: String
) {
    /**
     * Split, executive and hash must all match; candidateVersion plays no part in the check.
     */
    fun grants(corpus: LoadedBenchmarkCorpus): Boolean =
        corpus.split == BenchmarkSplit.HOLDOUT && corpus.executiveId == executiveId && corpus.sha256 == corpusSha256
}
