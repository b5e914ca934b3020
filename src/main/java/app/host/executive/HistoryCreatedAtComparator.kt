/*
 * Parses both createdAt strings as Instants on every comparison and reverses their order; a
 * malformed timestamp throws from Instant.parse and aborts the sort.
 */
package app.host.executive

import app.host.security.SorenExecutiveRunDto
import kotlinx.datetime.Instant

// Orders runs newest first by their creation time.
private class HistoryCreatedAtComparator : Comparator<SorenExecutiveRunDto> {
    override fun compare(a: SorenExecutiveRunDto, b: SorenExecutiveRunDto): Int {
        val left = Instant.parse(a.createdAt)
        val right = Instant.parse(b.createdAt)
        return right.compareTo(left)
    }

}
