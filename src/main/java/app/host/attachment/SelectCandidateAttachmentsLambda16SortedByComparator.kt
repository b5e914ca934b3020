/*
 * Orders attachments by ascending createdAt, so the oldest attachment comes first.
 */
package app.host.attachment

import app.shared.contracts.http.AttachmentDto

class SelectCandidateAttachmentsLambda16SortedByComparator<T> : Comparator<AttachmentDto> {
  override fun compare(a: AttachmentDto, b: AttachmentDto): Int =
      compareValues(a.createdAt, b.createdAt)
}
