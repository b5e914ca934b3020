package app.host.proof

import app.host.artifact.DeterministicLayoutRenderer
import java.io.File
import kotlinx.datetime.Clock

/**
 * Runtime proof runner for the controlled CP00 proof; writes the proof evidence files.
 */
object RuntimeProofMain {

    private lateinit var evidenceDir: File

    // Concatenates every evidence file (except the bundle itself) into one bundle file.
    private fun bundle(proofDir: File) {
        // Sorting by name fixes the section order across runs, since listFiles order is
        // unspecified; a null listing (missing or unreadable directory) yields a bundle with only
        // the header.
        val files = evidenceDir.listFiles()?.sortedBy { it.name } ?: emptyList()
        val bundle = File(evidenceDir, "cp00-evidence-bundle.txt")
        val sb = StringBuilder()
        sb.appendLine("PROMPT 43 - CP00 EVIDENCE BUNDLE (controlled runtime proof; no real customer/payment)")
        sb.appendLine("generated: ${Clock.System.now()}")
        for (f in files) {
            // Skipping the bundle keeps a previous run's output from being folded into the new
            // one.
            if (f.name == bundle.name) continue
            sb.appendLine()
            // The hash prefix is the first 16 hex characters of the file's text digest.
            sb.appendLine("===== ${f.name} (sha256=${DeterministicLayoutRenderer.sha256(f.readText()).take(16)}) =====")
            sb.appendLine(f.readText().trimEnd())
        }
        bundle.writeText(sb.toString())
        println("[proof] bundle written: ${bundle.absolutePath}")
    }
}
