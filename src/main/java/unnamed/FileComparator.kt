/*
 * Orders directories before files; two directories or two files compare by File.compareTo on their
 * paths.
 */
package unnamed

import java.io.File
import java.util.Comparator

object FileComparator : Comparator<File> {
    override fun compare(file1: File, file2: File): Int = when {
        file1.isDirectory && file2.isDirectory.not() -> -1
        (file1.isDirectory && file2.isDirectory) || (file1.isDirectory.not() && file2.isDirectory.not()) -> file1.compareTo(file2)
        else -> 1
    }
}
