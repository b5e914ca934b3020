/*
 * Feeds CanonicalAuthorityGate lists of discovered executive manifests and checks how each one is
 * classified. A title or department difference is drift that still lets the gate pass and leaves
 * the canonical roster accepted. An id outside the roster is a conflict that fails the gate and is
 * kept out of the accepted roster.
 */
package app.host.executive

import app.shared.domain.DriftClassification
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class CanonicalAuthorityGateTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `drift is reported without blocking, while an executive outside the roster blocks`() {
        val gate = CanonicalAuthorityGate(LocalObsidianGateway(dir.toFile()))
        // The id is passed as both of the first two fields, and the last field is always
        // "manifest".
        fun manifest(id: String, title: String, department: String) = CanonicalAuthorityGate.DiscoveredManifest(id, id, title, department, "manifest")

        // ORION still matches despite its upper case and its padded, lower-case title, so the gate
        // does not compare these values byte for byte.
        val drifted = gate.validate(listOf(
            manifest("ORION", " chief intelligence officer ", "Intelligence"),
            manifest("rhys", "Head of Sales", "revenue"),
            manifest("calder", "Chief Financial Officer", "treasury"),
        ))
        assertEquals(
            listOf(DriftClassification.MATCH, DriftClassification.TITLE_DRIFT, DriftClassification.DEPARTMENT_DRIFT),
            drifted.discoveredExecutives.map { it.classification },
        )
        assertTrue(gate.passed(drifted))
        assertEquals(gate.canonicalRoster, drifted.acceptedRoster)

        // validate takes a second list here, and only nova, the entry from that list, is reported
        // as a conflict.
        val rogue = gate.validate(listOf(manifest("rhys", "Chief Revenue Officer", "revenue")), listOf(manifest("nova", "Chief Vibes Officer", "culture")))
        assertFalse(gate.passed(rogue))
        assertEquals(listOf("nova"), rogue.conflicts.map { it.discoveredId })
        assertFalse(rogue.acceptedRoster.any { it.id == "nova" })
    }
}
