/*
 * Checks a report's metrics for arithmetic consistency and returns every defect found, or an empty
 * list when the figures agree. validate first flags ids reported more than once with differing
 * values. It then runs each derived metric through three checks in order: inputs present,
 * currencies matching, sum within tolerance. The first failing check records one defect and skips
 * the rest for that metric.
 */
package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactMetric
import app.shared.domain.NumericalDefect
import java.util.UUID
import kotlin.math.abs

/**
 * Recomputes every derived figure from the figures it names as inputs: a derived metric must equal
 * the sum of its inputs, every input must be reported, and inputs must share the derived currency.
 */
// [tolerance] is half a cent, absorbing only floating-point rounding.
class NumericalConsistencyValidator(private val tolerance: Double = 0.005) {
    fun validate(content: ArtifactContentModel): List<NumericalDefect> {
        val byId = content.metrics.associateBy { it.metricId }
        val defects = mutableListOf<NumericalDefect>()
        // A repeated id with identical values passes; with differing values, one defect cites the
        // first and last reported values.
        content.metrics.groupBy { it.metricId }.filterValues { it.map(ArtifactMetric::value).distinct().size > 1 }.forEach { (id, same) ->
            defects += defect(id, same.first().value, same.last().value, "metric '$id' is reported with different values")
        }
        for (metric in content.metrics.filter { it.inputs.isNotEmpty() }) {
            // associateBy keeps the last metric for a repeated id, so a sum uses the last reported
            // value.
            val inputs = metric.inputs.map { id -> id to byId[id] }
            val missing = inputs.filter { it.second == null }.map { it.first }
            if (missing.isNotEmpty()) {
                defects += defect(metric.metricId, null, metric.value, "derived metric '${metric.metricId}' names unreported inputs: ${missing.joinToString(", ")}")
                continue
            }
            val present = inputs.mapNotNull { it.second }
            // A null currency is compared like any other, so a priced input under an unpriced
            // derived metric counts as mixed.
            val mixed = present.filter { it.currency != metric.currency }
            if (mixed.isNotEmpty()) {
                defects += defect(metric.metricId, null, metric.value, "derived metric '${metric.metricId}' mixes currencies: ${mixed.joinToString(", ") { "${it.metricId}=${it.currency}" }}")
                continue
            }
            val expected = present.sumOf { it.value }
            // The allowance grows slightly with magnitude. Inputs 10.00 and 5.25 sum to 15.25, so
            // a reported 15.254 passes while 15.26 differs by 0.01 and is a defect.
            if (abs(expected - metric.value) > tolerance + 1e-9 * abs(expected)) {
                defects += defect(metric.metricId, expected, metric.value, "derived metric '${metric.metricId}' is ${metric.value}; its inputs sum to $expected")
            }
        }
        return defects
    }

    private fun defect(metricId: String, expected: Double?, reported: Double?, description: String) =
        NumericalDefect(UUID.randomUUID().toString(), metricId, expected, reported, description)
}
