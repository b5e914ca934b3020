/*
 * Fixed-message IllegalArgumentException for a connection the tenant lacks.
 */
package app.host.module

class ConnectionNotFoundException : IllegalArgumentException("connection not found for tenant")
