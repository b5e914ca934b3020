/*
 * Declares the two benchmark splits, DEV and HOLDOUT.
 */
package app.host.executive.benchmark

enum class BenchmarkSplit { DEV, HOLDOUT }
