/*
 * Serializes the current canonical executive role projection to pretty-printed JSON and writes it
 * to a new file named by the single argument.
 */
package app.host.proof

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.Json

object ExecutiveRoleProjectionMain {
    private val json = Json {
        // Properties still at their default values are written anyway.
        encodeDefaults = true
        prettyPrint = true
    }

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size == 1) { "usage: ExecutiveRoleProjectionMain <new-output-file>" }
        // A canonical path always has a parent, so mkdirs has a directory to create.
        val output = File(args.single()).canonicalFile
        output.parentFile.mkdirs()
        // CREATE_NEW makes the write fail if the file already exists.
        Files.writeString(
            output.toPath(),
            json.encodeToString(
                ExecutiveRoleProjectionBundle.serializer(),
                CanonicalExecutiveRoleProjection.current(),
            ) + "\n",
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
        )
    }
}
