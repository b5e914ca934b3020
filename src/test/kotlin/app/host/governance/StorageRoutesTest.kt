/*
 * Exercises the storage durability routes under two roles. In the first test, the caller creates a
 * marker, reads it back with the same sha256 and sees durability ready. An ADVISOR_VIEWER is
 * answered 403 with code FORBIDDEN for writing a marker, and 403 for listing backups.
 */
package app.host.governance

import app.host.get
import app.host.hostApp
import app.host.human
import app.host.json
import app.host.text
import app.host.unique
import app.shared.domain.HumanRole
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals

class StorageRoutesTest {
    @Test
    fun `an owner's durability marker is read back intact`() = hostApp(human(listOf(unique("tenant")))) {
        val created = client.post("/api/storage/durability/markers")
        assertEquals(HttpStatusCode.Created, created.status)
        val marker = created.json()
        val read = client.get("/api/storage/durability/markers/${marker["id"].text}")
        // Status and digest are compared as one pair, so either a failed read or a changed sha256
        // fails this check.
        assertEquals(HttpStatusCode.OK to marker["sha256"].text, read.status to read.json()["sha256"].text)
        assertEquals("true", client.get("/api/storage/durability").json()["ready"].text)
    }

    @Test
    fun `a viewer may not write markers or list backups`() = hostApp(human(listOf(unique("tenant")), HumanRole.ADVISOR_VIEWER)) {
        val marker = client.post("/api/storage/durability/markers")
        assertEquals(HttpStatusCode.Forbidden to "FORBIDDEN", marker.status to marker.json()["code"].text)
        // Only the status is checked for backups, not an error code.
        assertEquals(HttpStatusCode.Forbidden, client.get("/api/backups").status)
    }
}
