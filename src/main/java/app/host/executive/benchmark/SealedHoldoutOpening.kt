/*
 * Pairs a validated holdout corpus with its access record; constructor is module-internal.
 */
package app.host.executive.benchmark

class SealedHoldoutOpening internal constructor(
    val corpus: LoadedBenchmarkCorpus,
    val access: SealedHoldoutAccess,
)
