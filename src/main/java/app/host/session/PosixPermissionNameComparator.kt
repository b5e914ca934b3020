/*
 * Orders POSIX file permissions alphabetically by enum constant name rather than by declaration
 * order.
 */
package app.host.session

import java.nio.file.attribute.PosixFilePermission
import java.util.Comparator

private class PosixPermissionNameComparator : Comparator<PosixFilePermission> {
    override fun compare(a: PosixFilePermission, b: PosixFilePermission): Int =
        compareValues(a.name, b.name)
}
