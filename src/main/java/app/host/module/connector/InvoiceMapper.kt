/*
 * Each class here turns one StripeConnector mapping method into a standalone function object from
 * a JSON object to a string map. Calling it runs the bound method, so the connector passed in
 * supplies all of the mapping logic.
 */
package app.host.module.connector

import kotlinx.serialization.json.JsonObject

/**
 * The `by receiver::mapInvoice` expression is evaluated once at construction and binds the method
 * to that connector instance.
 */
internal class InvoiceMapper(private val receiver: StripeConnector) : (JsonObject) -> Map<String, String> by receiver::mapInvoice

internal class SubscriptionMapper(private val receiver: StripeConnector) : (JsonObject) -> Map<String, String> by receiver::mapSubscription

internal class ProductMapper(private val receiver: StripeConnector) : (JsonObject) -> Map<String, String> by receiver::mapProduct

internal class PriceMapper(private val receiver: StripeConnector) : (JsonObject) -> Map<String, String> by receiver::mapPrice

internal class RefundMapper(private val receiver: StripeConnector) : (JsonObject) -> Map<String, String> by receiver::mapRefund

internal class PaymentIntentMapper(private val receiver: StripeConnector) : (JsonObject) -> Map<String, String> by receiver::mapPaymentIntent
