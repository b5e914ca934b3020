/*
 * Runs DeliveryCli.execute with no arguments and checks that it returns exit status 64 and prints
 * a usage line starting with the DeliveryMain synopsis.
 */
package app.host.delivery

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DeliveryCliTest {
    @Test
    fun `with no command the delivery CLI prints its usage and exits 64`() {
        val out = ByteArrayOutputStream()
        val original = System.out
        // System.out is swapped for a buffer and restored in finally, so a failing execute still
        // leaves stdout in place for later tests.
        System.setOut(PrintStream(out, true))
        val status = try { runBlocking { DeliveryCli.execute(emptyList()) } } finally { System.setOut(original) }
        assertEquals(64, status)
        assertTrue(out.toString().startsWith("Usage: DeliveryMain --root <operational root> <command>"))
    }
}
