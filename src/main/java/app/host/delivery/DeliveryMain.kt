package app.host.delivery

import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Runs the delivery CLI with the command-line arguments and exits with its status code.
 */
public fun main(args: Array<String>) {
    // runBlocking keeps the coroutine-based CLI on the main thread until it returns, and its
    // integer result becomes the process exit status.
    exitProcess(runBlocking { DeliveryCli.execute(args.toList()) })
}
