/*
 * Compares attachments by createdAt ascending, so earlier-created attachments come before later
 * ones.
 */
package app.host.attachment

import app.shared.contracts.http.AttachmentDto

class SelectCandidateAttachmentsSortedByComparator<T> : Comparator<AttachmentDto> {
  override fun compare(a: AttachmentDto, b: AttachmentDto): Int = compareValues(a.createdAt, b.createdAt)
}
