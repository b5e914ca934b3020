/*
 * Builds and checks a pruned copy of a jar. Classes whose SourceFile attribute, joined to their
 * package path, appears in the source set are dropped, and every other non-directory entry is
 * copied in name order with a zeroed timestamp. testSource turns a test class name into such a
 * package/source key. prune writes the copy to a pending sibling and moves it into place, or
 * requires an existing target to hash the same. verify rebuilds the copy into a digest and
 * compares it with the retained file.
 */
package app.host.delivery

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

object DeliveryBaselinePruner {
    /**
     * Entries larger than 8 MiB fail the range check, and so does an unknown size of -1.
     */
    private const val MAX_ENTRY_BYTES = 8 * 1024 * 1024L

    fun testSource(artifact: Path, className: String): String {
        // For example, "a.b.CTest" gives "a/b/CTest", and the returned key is "a/b/" followed by
        // the class's SourceFile value.
        val classPath = className.replace('.', '/')
        return JarFile(artifact.toFile()).use { jar ->
            val entry = jar.getJarEntry("$classPath.class")
            // With no class entry, the key falls back to the simple name plus ".kt", such as
            // "a/b/CTest.kt".
            val sourceFile = if (entry == null) {
                "${classPath.substringAfterLast('/')}.kt"
            } else {
                require(entry.size in 0..MAX_ENTRY_BYTES) { "Selected test exceeds the bounded class limit" }
                jar.getInputStream(entry).use { it.readAllBytes().sourceFile() }
                    ?: error("Selected test has no source-file identity")
            }
            "${classPath.substringBeforeLast('/')}/$sourceFile"
        }
    }

    fun prune(original: Path, target: Path, sources: Set<String>, boundary: ColterPathBoundary): Path {
        val owned = boundary.requireOwned(target)
        Files.createDirectories(owned.parent)
        // The random UUID keeps concurrent pending files apart, and resolving a sibling keeps the
        // later ATOMIC_MOVE inside one directory.
        val pending = owned.resolveSibling("${owned.fileName}.${UUID.randomUUID()}.pending")
            .let(boundary::requireOwned)
        try {
            JarOutputStream(Files.newOutputStream(pending)).use { pruned ->
                writePruned(boundary.requireOwned(original), sources, pruned)
            }
            // An existing target is compared, never overwritten, so a replay must reproduce
            // identical bytes.
            if (Files.exists(owned, LinkOption.NOFOLLOW_LINKS)) {
                require(Files.isRegularFile(owned, LinkOption.NOFOLLOW_LINKS) &&
                    deliveryHash(Files.readAllBytes(owned)) == deliveryHash(Files.readAllBytes(pending))
                ) { "Pruned baseline changed on immutable snapshot replay" }
            } else {
                Files.move(pending, owned, StandardCopyOption.ATOMIC_MOVE)
            }
        } finally {
            // This runs on success and on failure; after a successful move the file is already
            // gone, so nothing is deleted.
            Files.deleteIfExists(pending)
        }
        return owned
    }

    fun verify(original: Path, target: Path, sources: Set<String>, boundary: ColterPathBoundary): Path {
        val owned = boundary.requireOwned(target)
        require(Files.isRegularFile(owned, LinkOption.NOFOLLOW_LINKS)) { "Retained pruned baseline is absent" }
        val digest = MessageDigest.getInstance("SHA-256")
        // The pruned jar is streamed only into the digest, and no file is written.
        JarOutputStream(DigestOutputStream(OutputStream.nullOutputStream(), digest)).use { pruned ->
            writePruned(boundary.requireOwned(original), sources, pruned)
        }
        // The digest becomes lowercase hex with two digits per byte, so equality needs
        // deliveryHash to return that same form.
        require(deliveryHash(Files.readAllBytes(owned)) == digest.digest().joinToString("") { "%02x".format(it) }) {
            "Retained pruned baseline does not match its exact immutable original"
        }
        return owned
    }

    private fun writePruned(original: Path, sources: Set<String>, output: JarOutputStream) {
        // Only classes in these packages are parsed for their SourceFile; all others are copied
        // without it.
        val packages = sources.map { it.substringBeforeLast('/') }.toSet()
        JarFile(original.toFile()).use { input ->
            input.entries().asSequence()
                .filterNot { it.isDirectory }
                .sortedBy { it.name }
                .forEach { entry ->
                    require(entry.size in 0..MAX_ENTRY_BYTES) { "Baseline entry exceeds the bounded class/resource limit" }
                    val bytes = input.getInputStream(entry).use { it.readAllBytes() }
                    // "a/b/C$Inner.class" with SourceFile "C.kt" gives key "a/b/C.kt", so nested
                    // classes from a dropped source are dropped too.
                    val scoped = entry.name.endsWith(".class") && entry.name.substringBeforeLast('/') in packages
                    if (scoped) {
                        val source = requireNotNull(bytes.sourceFile()) {
                            "A scoped baseline class has no source-file identity"
                        }
                        if ("${entry.name.substringBeforeLast('/')}/$source" in sources) return@forEach
                    }
                    // Sorted names and time 0 make the output byte-stable across runs, which both
                    // hash comparisons depend on.
                    output.putNextEntry(JarEntry(entry.name).apply { time = 0 })
                    output.write(bytes)
                    output.closeEntry()
                }
        }
    }

    // Reads the SourceFile attribute of a class file by walking its constant pool, fields and methods.
    private fun ByteArray.sourceFile(): String? {
        DataInputStream(ByteArrayInputStream(this)).use { input ->
            require(input.readInt() == 0xCAFEBABE.toInt()) { "Invalid baseline class file" }
            // Skips the minor and major version.
            input.skipNBytes(4)
            // Pool entries are indexed from 1 up to this count minus one.
            val constants = arrayOfNulls<String>(input.readUnsignedShort())
            var index = 1
            while (index < constants.size) {
                when (input.readUnsignedByte()) {
                    // readUTF reads a two-byte length and then modified UTF-8, which matches the
                    // Utf8 constant layout.
                    1 -> constants[index] = input.readUTF()
                    7, 8, 16, 19, 20 -> input.skipNBytes(2)
                    9, 10, 11, 12, 17, 18 -> input.skipNBytes(4)
                    15 -> input.skipNBytes(3)
                    3, 4 -> input.skipNBytes(4)
                    // Long and double constants take two pool slots.
                    5, 6 -> { input.skipNBytes(8); index++ }
                    else -> throw IllegalArgumentException("Unsupported baseline class constant")
                }
                index++
            }
            // Skips access flags, this_class and super_class.
            input.skipNBytes(6)
            // Each interface is a two-byte pool index.
            input.skipNBytes(input.readUnsignedShort() * 2L)
            // Fields, then methods.
            repeat(2) {
                repeat(input.readUnsignedShort()) {
                    // Skips access, name and descriptor; each attribute then has a name index and
                    // an unsigned four-byte length.
                    input.skipNBytes(6)
                    repeat(input.readUnsignedShort()) { input.skipNBytes(2); input.skipNBytes(input.readInt().toLong() and 0xffff_ffffL) }
                }
            }
            repeat(input.readUnsignedShort()) {
                // A name index that points at a non-Utf8 constant reads null, and that attribute
                // is skipped.
                val name = constants[input.readUnsignedShort()]
                val length = input.readInt().toLong() and 0xffff_ffffL
                if (name == "SourceFile") {
                    // A SourceFile body is a single two-byte pool index.
                    require(length == 2L)
                    return checkNotNull(constants[input.readUnsignedShort()])
                }
                input.skipNBytes(length)
            }
        }
        // Reached when the class has no SourceFile attribute.
        return null
    }
}
