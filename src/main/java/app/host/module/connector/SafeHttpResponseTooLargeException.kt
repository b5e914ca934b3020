/*
 * Signals that a provider reply went over its byte limit, which stays readable as limitBytes;
 * handlers that catch IOException also catch it.
 */
package app.host.module.connector

import java.io.IOException

class SafeHttpResponseTooLargeException(val limitBytes: Int) :
    IOException("Provider response exceeds its trusted $limitBytes-byte limit")
