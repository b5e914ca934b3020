/*
 * An argument exception that puts the id in its message, for example "unknown customer: 42".
 */
package app.host.commercial

class UnknownCustomerException(customerId: String) : IllegalArgumentException("unknown customer: $customerId")
