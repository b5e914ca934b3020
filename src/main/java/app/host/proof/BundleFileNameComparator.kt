package app.host.proof

import java.io.File

/**
 * Orders bundle files by file name (`compareValues` on [File.name]).
 */
internal class BundleFileNameComparator : Comparator<File> {
    /**
     * Names compare by String.compareTo, so ordering is case-sensitive and not numeric: "b10"
     * sorts before "b9".
     */
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
