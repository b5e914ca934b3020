package app.host.skill

import app.host.persistence.Database
import app.host.persistence.SkillRepository
import app.shared.contracts.http.SkillCategoryDto
import app.shared.contracts.http.SkillDraftDto
import app.shared.contracts.http.SkillExportDocument
import app.shared.contracts.http.SkillImportRequest
import app.shared.contracts.http.SkillScopeDto
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.io.TempDir

class ImportExportServiceTest {
    @TempDir lateinit var dir: Path

    private val db by lazy { Database.open(dir.resolve("host.db").toString()) }
    private val skills by lazy { SkillRepository(db) }
    /**
     * The lambda supplies the workspace id, which must match the "ws-1" workspace that exported()
     * creates the skill in.
     */
    private val service by lazy { ImportExportService(skills) { "ws-1" } }

    @AfterTest fun close() = db.close()

    private fun exported(): Pair<String, SkillExportDocument> {
        skills.createSkill("ws-1", "skill-1", "Release notes", "Summarise merged changes", SkillCategoryDto.DOCUMENTATION, "owner-1", SkillScopeDto.WORKSPACE)
        skills.createVersion("skill-1", "skver-1", SkillDraftDto("1.0.0", "List every merged change.", changelog = "first"), "owner-1")
        return "skill-1" to service.export("skill-1")
    }

    @Test
    fun `an exported skill imports back as new draft versions, reporting the name clash unless imported as a new skill`() {
        val (skillId, document) = exported()
        // Importing into the existing skill reports its name clash as one conflict but still
        // writes the version.
        val merged = service.import_(SkillImportRequest(document, "k-1"))
        assertEquals(skillId, merged.skillId)
        assertEquals(1, merged.conflicts.size)
        val imported = skills.versionRow(merged.importedVersionIds.single())!!
        // The version number is kept and the changelog gains the "Imported: " prefix.
        assertEquals("1.0.0" to "Imported: first", imported.version to imported.changelog)
        assertEquals(merged.importedVersionIds.single(), skills.skillRow(skillId)!!.draftVersionId)
        // Two versions: the exported original plus the imported draft.
        assertEquals(2, skills.versionsForSkill(skillId).size)

        val copy = service.import_(SkillImportRequest(document, "k-2", importAsNewSkill = true))
        assertNotEquals(skillId, copy.skillId)
        assertEquals(emptyList(), copy.conflicts)
    }

    @Test
    fun `a retried import with the same idempotency key writes its versions once`() {
        val (skillId, document) = exported()
        val first = service.import_(SkillImportRequest(document, "k-1"))
        // The retry returns a result equal to the first, and no third version is written.
        assertEquals(first, service.import_(SkillImportRequest(document, "k-1")))
        assertEquals(2, skills.versionsForSkill(skillId).size)
    }

    @Test
    fun `a document of another format, with no versions or without an idempotency key is refused and writes nothing`() {
        val (_, document) = exported()
        // importAsNewSkill is set so that a name clash cannot be what refuses these. Each refusal
        // must leave one skill with one version.
        assertFailsWith<IllegalArgumentException> { service.import_(SkillImportRequest(document.copy(formatVersion = "2"), "k-1", importAsNewSkill = true)) }
        assertFailsWith<IllegalArgumentException> { service.import_(SkillImportRequest(document.copy(versions = emptyList()), "k-1", importAsNewSkill = true)) }
        assertFailsWith<IllegalArgumentException> { service.import_(SkillImportRequest(document, " ", importAsNewSkill = true)) }
        assertEquals(1, skills.listSkills("ws-1").size)
        assertEquals(1, skills.versionsForSkill("skill-1").size)
    }
}
