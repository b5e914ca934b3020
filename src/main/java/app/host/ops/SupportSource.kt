/*
 * Names where a support case came from; create stores the constant's name as text.
 */
package app.host.ops

enum class SupportSource { OPERATOR, CUSTOMER_INBOUND, RUNTIME_FAILURE, INTEGRATION_FAILURE, PRODUCT_DEFECT, SECURITY, BILLING }
