/*
 * Singleton selector that returns a metric DTO's label string, usable as a sort key.
 */
package app.host.hq

import app.shared.contracts.http.HqSnapshotMetricDto

internal object SortedMetricLabel : Function1<HqSnapshotMetricDto, String> {
    override fun invoke(metric: HqSnapshotMetricDto): String = metric.label
}
