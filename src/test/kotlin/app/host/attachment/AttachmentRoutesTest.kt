/*
 * Exercises attachment upload, listing and download through the HTTP routes. upload sends one
 * multipart part named "file" with the given content type and file name, and passes the
 * conversation id in the query. The test uploads a Markdown note and checks both its listing and
 * its byte-for-byte download. It then checks that another conversation id cannot reach the file.
 * Finally it checks that an executable upload is refused and is not added to the list.
 */
package app.host.attachment

import app.host.get
import app.host.hostApp
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.Test
import kotlin.test.assertEquals

class AttachmentRoutesTest {
    private suspend fun HttpClient.upload(conversationId: String, fileName: String, mime: String, bytes: ByteArray) =
        submitFormWithBinaryData(
            "/api/attachments?conversationId=$conversationId",
            formData {
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, mime)
                    // The filename given in Content-Disposition is what the listing later reports
                    // as fileName.
                    append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
                })
            },
        )

    @Test
    fun `an uploaded note is listed and served back byte for byte, an executable is refused`() = hostApp {
        val cid = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT"}""").json()["conversationId"].text
        val note = "# Agenda\n- pricing\n"
        val uploaded = client.upload(cid, "agenda.md", "text/markdown", note.toByteArray())
        assertEquals(HttpStatusCode.OK, uploaded.status)
        val id = uploaded.json()["id"].text

        val listed = client.get("/api/attachments?conversationId=$cid").json().items.single()
        assertEquals(listOf(id, "agenda.md", "text/markdown"), listOf(listed["id"].text, listed["fileName"].text, listed["mimeType"].text))
        val bytes = client.get("/api/attachments/$id/bytes?conversationId=$cid")
        // Parameters such as a charset are stripped, so only the base media type is compared.
        assertEquals(note to ContentType.parse("text/markdown"), bytes.bodyAsText() to bytes.contentType()?.withoutParameters())
        // Scoped to its conversation: another conversation's id does not reach it.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/attachments/$id/bytes?conversationId=${unique("c")}").status)

        // The upload named setup.exe, with a generic binary type, is refused with 400.
        val refused = client.upload(cid, "setup.exe", "application/octet-stream", byteArrayOf(0x4D, 0x5A, 0, 0))
        assertEquals(HttpStatusCode.BadRequest, refused.status)
        // The list still holds one item, so the refused file was not stored.
        assertEquals(1, client.get("/api/attachments?conversationId=$cid").json().items.size)
    }
}
