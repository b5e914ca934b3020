/*
 * The write access a tool declares. Both authorize overloads deny PROHIBITED.
 */
package app.host.security

enum class WriteScope {
    READ_ONLY,
    WRITE_INTERNAL,
    WRITE_EXTERNAL,
    PROHIBITED,
}
