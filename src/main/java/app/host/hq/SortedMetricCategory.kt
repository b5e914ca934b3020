/*
 * Singleton selector that returns a metric DTO's category string, usable as a sort key.
 */
package app.host.hq

import app.shared.contracts.http.HqSnapshotMetricDto

internal object SortedMetricCategory : Function1<HqSnapshotMetricDto, String> {
    override fun invoke(metric: HqSnapshotMetricDto): String = metric.category
}
