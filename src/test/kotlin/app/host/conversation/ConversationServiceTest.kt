/*
 * Tests ConversationService directly, over a database file in a temporary directory, after first
 * ensuring a local workspace and user. create and post wrap the service calls with fixed default
 * idempotency keys, and failureCode pulls the code out of a failure result. The cases cover
 * idempotent creation, trimmed and broadcast messages, idempotent posting with a conflict when a
 * key is reused with a different body, and refusal of posts to unknown or archived conversations
 * and of blank bodies.
 */
package app.host.conversation

import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.UpdateConversationRequest
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.io.TempDir

class ConversationServiceTest {
    @TempDir lateinit var dir: Path

    /**
     * Opening lazily defers it until a test first touches db, after the temporary directory has
     * been injected.
     */
    private val db by lazy { Database.open(dir.resolve("host.db").toString()) }
    private val broadcaster = RealtimeBroadcaster()
    private val service by lazy {
        // ws-local and user-local are ensured before the service is built; the broadcast event
        // later names user-local as the author.
        val repo = ConversationRepository(db).apply { ensureWorkspace("ws-local", "Local", null); ensureUser("user-local", "Me") }
        ConversationService(db, repo, broadcaster)
    }

    @AfterTest fun close() = db.close()

    /**
     * The default key c-1 means repeated calls reuse one idempotency key and should get the same
     * conversation back.
     */
    private fun create(key: String = "c-1") =
        assertIs<ServiceResult.Ok<String>>(service.createConversation(CreateConversationRequest(key, ConversationType.DIRECT, "Plans"))).value

    /**
     * The default key m-1 likewise makes repeated posts share a key unless one is passed.
     */
    private fun post(id: String, body: String, key: String = "m-1") = service.postMessage(id, PostMessageRequest(id, body, key))

    private fun failureCode(result: ServiceResult<*>) = assertIs<ServiceResult.Failure>(result).code

    @Test
    fun `a created conversation takes a message that is stored and broadcast`() {
        val events = mutableListOf<EventEnvelope>()
        broadcaster.addListener { events += it }
        val id = create()
        assertEquals(id, create(), "a repeated idempotency key returns the first conversation")

        // The body "  hello  " is stored as "hello", so the service trims surrounding whitespace.
        val messageId = assertIs<ServiceResult.Ok<String>>(post(id, "  hello  ")).value
        assertEquals(listOf("hello"), assertIs<ServiceResult.Ok<List<app.shared.contracts.http.MessageDto>>>(service.listMessages(id)).value.map { it.body })
        // single() shows that the two create calls broadcast nothing here and that the post
        // broadcast exactly once.
        assertEquals(EventPayload.MessagePosted(messageId, id, "user-local"), events.single().payload)
    }

    @Test
    fun `a retried post is stored once and a reused key with another body conflicts`() {
        val id = create()
        val first = post(id, "hello")
        // The same key with the same body returns a result equal to the first, so no second
        // message is made.
        assertEquals(first, post(id, "hello"))
        // Reusing m-1 with a different body is refused as CONFLICT, and the listing still holds
        // one message.
        assertEquals("CONFLICT", failureCode(post(id, "goodbye")))
        assertEquals(1, assertIs<ServiceResult.Ok<List<*>>>(service.listMessages(id)).value.size)
    }

    @Test
    fun `posting is refused to unknown and archived conversations and for empty bodies`() {
        // An unknown conversation id is refused as NOT_FOUND.
        assertEquals("NOT_FOUND", failureCode(post("conv-missing", "hello")))
        val id = create()
        // A whitespace-only body trims to empty and is refused as VALIDATION.
        assertEquals("VALIDATION", failureCode(post(id, "   ")))
        service.updateConversation(id, UpdateConversationRequest(archived = true))
        // After archiving through updateConversation, a valid post is refused as STATE_CONFLICT.
        assertEquals("STATE_CONFLICT", failureCode(post(id, "hello")))
    }
}
