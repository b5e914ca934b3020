package app.host.remote

import java.io.File

/** Remembers the port the pairing listener last bound, in the data directory. */
object PairingPortStore {
    private const val FILE_NAME = "pairing-port"

    /** The stored port, or null when none is stored or the file does not hold a valid port. */
    fun load(dataDirectory: File): Int? =
        runCatching { File(dataDirectory, FILE_NAME).readText().trim().toInt() }
            .getOrNull()
            ?.takeIf { it in 1..65535 }

    /** Failures are ignored: the next run then simply picks another port. */
    fun persist(dataDirectory: File, port: Int) {
        // This check throws before runCatching, so an out-of-range port is a caller error, not an
        // ignored failure.
        require(port in 1..65535) { "invalid pairing port" }
        runCatching {
            dataDirectory.mkdirs()
            val target = File(dataDirectory, FILE_NAME)
            val temp = File(dataDirectory, "$FILE_NAME.tmp")
            temp.writeText(port.toString())
            // The port is written to a temp file and renamed so a reader never sees a half-written
            // file. If the rename fails, the target is written directly instead.
            if (!temp.renameTo(target)) {
                target.writeText(port.toString())
                temp.delete()
            }
        }
    }
}
