/*
 * Orders attachment groups by each group's latest createdAt, newest first, because b is compared
 * before a. An empty group makes maxOf throw.
 */
package app.host.attachment

import app.shared.contracts.http.AttachmentDto

class SelectCandidateAttachmentsSortedByDescendingComparator<T> : Comparator<List<AttachmentDto>> {
  override fun compare(a: List<AttachmentDto>, b: List<AttachmentDto>): Int {
    val maxB = b.maxOf { it.createdAt }
    val maxA = a.maxOf { it.createdAt }
    return compareValues(maxB, maxA)
  }
}
