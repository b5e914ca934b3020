/*
 * Orders paths by comparing their toString text lexicographically. For example, "a/b" sorts before
 * "a0" because '/' precedes '0'.
 */
package app.host.delivery

import java.nio.file.Path
import kotlin.comparisons.compareValues

class PathStringComparator()
    : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int =
        compareValues(a.toString(), b.toString())
}
