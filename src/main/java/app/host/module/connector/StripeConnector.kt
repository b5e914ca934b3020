/*
 * Dispatches capability keys to Stripe REST calls made with an API key picked from the credential.
 * Eight reads share list, which builds a form-encoded query from limit, defaults, validated
 * filters and starting_after. It then maps every element of data through a per-resource mapper.
 * The two writes validate input, build form fields and go through write, which adds an
 * Idempotency-Key and records evidence; the customer update reads the customer first. Error
 * responses pass through stripeError before the shared mapping, and the map functions turn objects
 * into string maps without empty values.
 */
package app.host.module.connector

import app.host.module.auth.StripeProviderAuthAdapter
import app.shared.domain.CapabilityError
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest

/**
 * Stripe connector for the customer's own account, reached with a customer-managed restricted key.
 * This is the customer's business data, not the product's own billing. Money stays in minor units
 * as Stripe sends it; writes are limited to a customer update and a refund, each with an
 * Idempotency-Key. Test or live mode is reported from the key and from each object.
 */
class StripeConnector : ModuleConnector {
    override val moduleKey: String = MODULE_KEY
    /**
     * Shared helper bound to this provider; requests, form encoding, cursors and generic error
     * mapping go through it.
     */
    private val support = ProviderCallSupport("stripe", TRUSTED_BASE_KEY)

    override suspend fun execute(context: ConnectorExecutionContext, input: Map<String, String>): ConnectorOperationResult {
        if (context.capabilityKey !in KNOWN_CAPABILITIES) return support.unsupported(context.capabilityKey)
        val credential = context.credential.resolve()
            ?: return support.fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "credential unavailable for stripe connection")
        // Candidates are tried in order apiKey, accessToken, bearerToken, each trimmed. The first
        // one starting with a known prefix and having more after it wins: sk_test_ alone is
        // refused, while rk_live_x is accepted.
        val key = listOfNotNull(credential.apiKey, credential.accessToken, credential.bearerToken)
            .map { it.trim() }
            .firstOrNull { k -> KEY_PREFIXES.any { k.startsWith(it) && k.length > it.length } }
            ?: return support.fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "stripe credential is not a Stripe API key")
        return when (context.capabilityKey) {
            // Each filter map names the input keys that may reach Stripe and the shape each must
            // have; other input keys are not forwarded.
            CAP_CUSTOMERS_READ -> list(context, key, input, "customers", mapOf("email" to EMAIL), CustomerMapper(this))
            CAP_PAYMENTS_READ -> list(context, key, input, "payment_intents", mapOf("customer" to ID), PaymentIntentMapper(this))
            CAP_CHARGES_READ -> list(context, key, input, "charges", mapOf("customer" to ID, "payment_intent" to ID), ChargeMapper(this))
            CAP_REFUNDS_READ -> list(context, key, input, "refunds", mapOf("charge" to ID, "payment_intent" to ID), RefundMapper(this))
            CAP_INVOICES_READ -> list(context, key, input, "invoices", mapOf("customer" to ID, "status" to INVOICE_STATUS), InvoiceMapper(this))
            // status defaults to all, but an input status overrides it, because filters are
            // written after the defaults.
            CAP_SUBSCRIPTIONS_READ -> list(context, key, input, "subscriptions", mapOf("customer" to ID, "status" to SUBSCRIPTION_STATUS), SubscriptionMapper(this), mapOf("status" to "all"))
            CAP_PRODUCTS_READ -> list(context, key, input, "products", mapOf("active" to BOOLEAN), ProductMapper(this))
            CAP_PRICES_READ -> list(context, key, input, "prices", mapOf("product" to ID, "active" to BOOLEAN), PriceMapper(this))
            CAP_CUSTOMERS_UPDATE -> updateCustomer(context, key, input)
            CAP_REFUNDS_CREATE -> createRefund(context, key, input)
            else -> support.unsupported(context.capabilityKey)
        }
    }

    private suspend fun list(
        context: ConnectorExecutionContext,
        key: String,
        input: Map<String, String>,
        resource: String,
        filters: Map<String, Regex>,
        mapper: (JsonObject) -> Map<String, String>,
        defaults: Map<String, String> = emptyMap(),
    ): ConnectorOperationResult {
        val after = support.providerCursor(context, input) ?: return support.invalidCursor()
        val limit = support.limit(input, DEFAULT_LIMIT, MAX_LIMIT)
        // The linked map keeps the order limit, defaults, filters, starting_after. For example,
        // charges with limit 25 and customer cus_A gives v1/charges?limit=25&customer=cus_A.
        val params = linkedMapOf("limit" to limit.toString())
        params.putAll(defaults)
        for ((name, shape) in filters) {
            // Missing or blank filters are skipped, but a present value with the wrong shape fails
            // the whole read.
            val value = input[name]?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            if (!shape.matches(value)) return support.invalid("$name is malformed")
            params[name] = value
        }
        // An empty cursor means the first page, so starting_after is left out.
        if (after.isNotEmpty()) params["starting_after"] = after
        val response = support.send(context, "GET", "v1/$resource?${support.form(params)}", headers(key))
            ?: return support.timeout(isWrite = false)
        // Stripe signals failure through the HTTP status, so no body-level ok check is needed
        // here.
        if (!response.isOk) return stripeError(response, isWrite = false)
        val root = support.parseObject(response.body) ?: return support.malformed()
        val data = support.objects(root["data"]) ?: return support.malformed()
        // Every element is kept; these mappers never drop entries.
        val items = data.map(mapper)
        // Stripe pages by object id: the last id of a page with has_more starts the next one.
        val next = if (support.str(root, "has_more") == "true") support.str(data.lastOrNull(), "id") else null
        // Mode here comes from the key prefix, not from the returned objects.
        context.evidence.recordSummary("stripe $resource read count=${items.size} mode=${mode(key)}")
        return support.ok(context, items, support.bindCursor(context, next))
    }

    private suspend fun updateCustomer(context: ConnectorExecutionContext, key: String, input: Map<String, String>): ConnectorOperationResult {
        // The id must start with cus_ and fit ID; anything else is reported as missing.
        val id = input["customerId"]?.trim()?.takeIf { it.startsWith("cus_") && ID.matches(it) } ?: return support.invalid("customerId is required")
        val fields = linkedMapOf<String, String>()
        // Only the four listed fields can be written. A present empty string is passed through,
        // not skipped.
        for (name in CUSTOMER_WRITE_FIELDS) {
            val value = input[name] ?: continue
            // The limit is 500 characters per field; 501 is refused.
            if (value.length > 500) return support.invalid("$name exceeds 500 characters")
            fields[name] = value
        }
        if (fields.isEmpty()) return support.invalid("one of $CUSTOMER_WRITE_FIELDS is required")
        // An empty email passes; a non-empty one must fit EMAIL.
        fields["email"]?.let { if (it.isNotEmpty() && !EMAIL.matches(it)) return support.invalid("email is malformed") }
        // Pre-read: a deleted or missing customer is refused before anything is written.
        val current = support.send(context, "GET", "v1/customers/$id", headers(key)) ?: return support.timeout(isWrite = false)
        if (!current.isOk) return stripeError(current, isWrite = false)
        val before = support.parseObject(current.body) ?: return support.malformed()
        // The deleted flag is checked on the fetched object, because that body can still come back
        // successfully.
        if (support.str(before, "deleted") == "true") return support.fail(CapabilityError.PROVIDER_NOT_FOUND, "stripe customer is deleted")
        return write(context, key, input, "v1/customers/$id", fields, CustomerMapper(this), "customer")
    }

    private suspend fun createRefund(context: ConnectorExecutionContext, key: String, input: Map<String, String>): ConnectorOperationResult {
        val paymentIntent = input["paymentIntentId"]?.trim()?.takeIf { it.isNotEmpty() }
        val charge = input["chargeId"]?.trim()?.takeIf { it.isNotEmpty() }
        // The comparison is true when both are given or both are missing; either case is refused.
        if ((paymentIntent == null) == (charge == null)) return support.invalid("exactly one of paymentIntentId or chargeId is required")
        val fields = linkedMapOf<String, String>()
        paymentIntent?.let { if (!it.startsWith("pi_") || !ID.matches(it)) return support.invalid("paymentIntentId is malformed"); fields["payment_intent"] = it }
        // A charge id may start with ch_ or py_; a payment intent id must start with pi_.
        charge?.let { if (!(it.startsWith("ch_") || it.startsWith("py_")) || !ID.matches(it)) return support.invalid("chargeId is malformed"); fields["charge"] = it }
        // Amount is an integer in the currency's minor unit; absent means a full refund.
        input["amount"]?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // 1500 is sent as 1500, while 0, -5, 1.5 or a value beyond Long are refused.
            val amount = it.toLongOrNull()?.takeIf { a -> a > 0 } ?: return support.invalid("amount must be a positive integer in minor units")
            fields["amount"] = amount.toString()
        }
        input["reason"]?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // Only the values in REFUND_REASONS are accepted; a blank reason is left out.
            if (it !in REFUND_REASONS) return support.invalid("reason must be one of $REFUND_REASONS")
            fields["reason"] = it
        }
        // The correlation id goes into refund metadata, so it is part of the body and of any
        // derived idempotency key.
        fields["metadata[colter_correlation_id]"] = context.correlationId
        return write(context, key, input, "v1/refunds", fields, RefundMapper(this), "refund")
    }

    private suspend fun write(
        context: ConnectorExecutionContext,
        key: String,
        input: Map<String, String>,
        path: String,
        fields: Map<String, String>,
        mapper: (JsonObject) -> Map<String, String>,
        label: String,
    ): ConnectorOperationResult {
        val body = support.form(fields)
        // A caller key is used only if it fits IDEMPOTENCY_KEY. Otherwise the key is the SHA-256
        // hex of connection, capability, correlation id, path and body. A retry with the same
        // correlation id and fields reuses it, while any changed field gives a new one.
        val idempotencyKey = input["idempotencyKey"]?.takeIf { IDEMPOTENCY_KEY.matches(it) }
            ?: sha256("${context.connectionId.value}|${context.capabilityKey}|${context.correlationId}|$path|$body")
        val response = support.send(
            context, "POST", path, headers(key) + ("Idempotency-Key" to idempotencyKey), body, "application/x-www-form-urlencoded",
        ) ?: return support.timeout(isWrite = true)
        // Write errors keep isWrite = true, so the shared mapping can treat them as writes.
        if (!response.isOk) return stripeError(response, isWrite = true)
        // A successful status with an unreadable body is reported as unknownOutcome, since the
        // update or refund may already have taken effect.
        val item = support.parseObject(response.body)?.let(mapper) ?: return support.unknownOutcome()
        // The evidence ref uses the mapped id, or an empty id if none came back.
        context.evidence.recordProviderEntityRef("stripe:$label:${item["id"].orEmpty()}")
        context.evidence.recordSummary("stripe $label written id=${item["id"].orEmpty()} mode=${mode(key)}")
        return support.ok(context, listOf(item), null)
    }

    /** Stripe's own error object refines the status: 402 is a declined request, idempotency_error a conflict. */
    private fun stripeError(response: SafeHttpResponse, isWrite: Boolean): ConnectorOperationResult {
        // An unparseable error body leaves type and code to be derived from nothing; the checks
        // then fall through to the status-based cases.
        val error = support.obj(support.parseObject(response.body), "error")
        val type = support.str(error, "type")
        val code = support.str(error, "code")
        // The order matters: an idempotency_error wins at any status, then 402, then 400 with a
        // code, then the generic mapping.
        return when {
            type == "idempotency_error" -> support.fail(CapabilityError.PROVIDER_CONFLICT, "stripe idempotency key reused with a different request")
            // The message shows the code, or the type when the code is blank.
            response.status == 402 -> support.fail(CapabilityError.INVALID_INPUT, "stripe declined the request (${code.ifBlank { type }})")
            response.status == 400 && code.isNotBlank() -> support.fail(CapabilityError.INVALID_INPUT, "stripe rejected the request ($code)")
            else -> support.mapError(response, isWrite)
        }
    }

    /**
     * Amounts such as balance stay in Stripe's minor units as text; compact removes empty fields,
     * while providerRef is never empty.
     */
    internal fun mapCustomer(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "id"),
        "name" to support.str(o, "name"),
        "email" to support.str(o, "email"),
        "currency" to support.str(o, "currency"),
        "balance" to support.str(o, "balance"),
        "delinquent" to support.str(o, "delinquent"),
        "created" to support.str(o, "created"),
        "mode" to objectMode(o),
        "providerRef" to "stripe:customer:${support.str(o, "id")}",
    )

    internal fun mapPaymentIntent(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "id"),
        "amount" to support.str(o, "amount"),
        "amountReceived" to support.str(o, "amount_received"),
        "currency" to support.str(o, "currency"),
        "status" to support.str(o, "status"),
        "customer" to support.str(o, "customer"),
        "latestCharge" to support.str(o, "latest_charge"),
        "created" to support.str(o, "created"),
        "mode" to objectMode(o),
        "providerRef" to "stripe:payment_intent:${support.str(o, "id")}",
    )

    internal fun mapCharge(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "id"),
        "amount" to support.str(o, "amount"),
        "amountRefunded" to support.str(o, "amount_refunded"),
        "currency" to support.str(o, "currency"),
        "status" to support.str(o, "status"),
        "paid" to support.str(o, "paid"),
        "refunded" to support.str(o, "refunded"),
        "customer" to support.str(o, "customer"),
        "paymentIntent" to support.str(o, "payment_intent"),
        "created" to support.str(o, "created"),
        "mode" to objectMode(o),
        "providerRef" to "stripe:charge:${support.str(o, "id")}",
    )

    /**
     * Unlike the other mappers, refunds carry no mode field.
     */
    internal fun mapRefund(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "id"),
        "amount" to support.str(o, "amount"),
        "currency" to support.str(o, "currency"),
        "status" to support.str(o, "status"),
        "reason" to support.str(o, "reason"),
        "charge" to support.str(o, "charge"),
        "paymentIntent" to support.str(o, "payment_intent"),
        "created" to support.str(o, "created"),
        "providerRef" to "stripe:refund:${support.str(o, "id")}",
    )

    internal fun mapInvoice(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "id"),
        "number" to support.str(o, "number"),
        "customer" to support.str(o, "customer"),
        "subscription" to support.str(o, "subscription"),
        "status" to support.str(o, "status"),
        "currency" to support.str(o, "currency"),
        "total" to support.str(o, "total"),
        "amountDue" to support.str(o, "amount_due"),
        "amountPaid" to support.str(o, "amount_paid"),
        "amountRemaining" to support.str(o, "amount_remaining"),
        "dueDate" to support.str(o, "due_date"),
        "created" to support.str(o, "created"),
        "mode" to objectMode(o),
        "providerRef" to "stripe:invoice:${support.str(o, "id")}",
    )

    internal fun mapSubscription(o: JsonObject): Map<String, String> {
        // Collects the price id of each subscription item; with items price_a and price_b this
        // gives price_a,price_b, and with none the empty string is dropped by compact.
        val prices = support.objects(support.obj(o, "items")?.get("data") as? JsonArray)
            ?.mapNotNull { support.str(support.obj(it, "price"), "id").takeIf(String::isNotEmpty) }
            .orEmpty()
        return compact(
            "id" to support.str(o, "id"),
            "customer" to support.str(o, "customer"),
            "status" to support.str(o, "status"),
            "currency" to support.str(o, "currency"),
            "priceIds" to prices.joinToString(","),
            "cancelAtPeriodEnd" to support.str(o, "cancel_at_period_end"),
            "currentPeriodEnd" to support.str(o, "current_period_end"),
            "created" to support.str(o, "created"),
            "mode" to objectMode(o),
            "providerRef" to "stripe:subscription:${support.str(o, "id")}",
        )
    }

    internal fun mapProduct(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "id"),
        "name" to support.str(o, "name"),
        "active" to support.str(o, "active"),
        "description" to support.str(o, "description"),
        "created" to support.str(o, "created"),
        "mode" to objectMode(o),
        "providerRef" to "stripe:product:${support.str(o, "id")}",
    )

    internal fun mapPrice(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "id"),
        "product" to support.str(o, "product"),
        "active" to support.str(o, "active"),
        "currency" to support.str(o, "currency"),
        "unitAmount" to support.str(o, "unit_amount"),
        "type" to support.str(o, "type"),
        "recurringInterval" to support.str(support.obj(o, "recurring"), "interval"),
        "created" to support.str(o, "created"),
        "mode" to objectMode(o),
        "providerRef" to "stripe:price:${support.str(o, "id")}",
    )

    /**
     * linkedMapOf keeps the argument order, and filterValues keeps it too while removing empty
     * values.
     */
    private fun compact(vararg pairs: Pair<String, String>): Map<String, String> = linkedMapOf(*pairs).filterValues { it.isNotEmpty() }

    /**
     * A missing or unexpected livemode gives an empty string, which compact then removes.
     */
    private fun objectMode(o: JsonObject): String = when (support.str(o, "livemode")) {
        "true" -> "live"
        "false" -> "test"
        else -> ""
    }

    /**
     * Any key without a live prefix counts as test; execute only admits the four prefixes in
     * KEY_PREFIXES.
     */
    private fun mode(key: String): String = if (key.startsWith("rk_live_") || key.startsWith("sk_live_")) "live" else "test"

    /**
     * Every request pins the Stripe-Version header to the auth adapter's constant.
     */
    private fun headers(key: String): Map<String, String> = mapOf(
        "Authorization" to "Bearer $key",
        "Stripe-Version" to StripeProviderAuthAdapter.API_VERSION,
    )

    /**
     * Lowercase hex, two characters per byte, so always 64 characters, which fits IDEMPOTENCY_KEY.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    companion object {
        const val MODULE_KEY: String = "stripe"
        const val TRUSTED_BASE_KEY: String = "stripe"
        const val DEFAULT_BASE_URL: String = "https://api.stripe.com/"

        const val CAP_CUSTOMERS_READ: String = "stripe.customers.read"
        const val CAP_PAYMENTS_READ: String = "stripe.payments.read"
        const val CAP_CHARGES_READ: String = "stripe.charges.read"
        const val CAP_REFUNDS_READ: String = "stripe.refunds.read"
        const val CAP_INVOICES_READ: String = "stripe.invoices.read"
        const val CAP_SUBSCRIPTIONS_READ: String = "stripe.subscriptions.read"
        const val CAP_PRODUCTS_READ: String = "stripe.products.read"
        const val CAP_PRICES_READ: String = "stripe.prices.read"
        const val CAP_CUSTOMERS_UPDATE: String = "stripe.customers.update"
        const val CAP_REFUNDS_CREATE: String = "stripe.refunds.create"

        /**
         * DEFAULT_LIMIT applies when none is given, and MAX_LIMIT caps the requested value.
         */
        const val DEFAULT_LIMIT: Int = 25
        const val MAX_LIMIT: Int = 100

        /**
         * Each entry holds a key, a label and a flag; the flag is true only for the customer
         * update and the refund.
         */
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_CUSTOMERS_READ, "Read Stripe customers", false),
            Triple(CAP_PAYMENTS_READ, "Read Stripe payments", false),
            Triple(CAP_CHARGES_READ, "Read Stripe charges", false),
            Triple(CAP_REFUNDS_READ, "Read Stripe refunds", false),
            Triple(CAP_INVOICES_READ, "Read Stripe invoices", false),
            Triple(CAP_SUBSCRIPTIONS_READ, "Read Stripe subscriptions", false),
            Triple(CAP_PRODUCTS_READ, "Read Stripe products", false),
            Triple(CAP_PRICES_READ, "Read Stripe prices", false),
            Triple(CAP_CUSTOMERS_UPDATE, "Update Stripe customer", true),
            Triple(CAP_REFUNDS_CREATE, "Create Stripe refund", true),
        )

        private val KNOWN_CAPABILITIES: Set<String> = CAPABILITIES.map { it.first }.toSet()
        /**
         * Key prefixes admitted in execute; mode relies on the same prefixes.
         */
        private val KEY_PREFIXES = listOf("rk_test_", "rk_live_", "sk_test_", "sk_live_")
        private val CUSTOMER_WRITE_FIELDS = listOf("name", "email", "phone", "description")
        private val REFUND_REASONS = setOf("duplicate", "fraudulent", "requested_by_customer")
        /**
         * Two to six lowercase letters, an underscore, then letters or digits: cus_A1 matches,
         * while cus_a-b does not.
         */
        private val ID = Regex("^[a-z]{2,6}_[A-Za-z0-9]{1,250}$")
        /**
         * A loose check: one @ with no whitespace and bounded lengths on each side.
         */
        private val EMAIL = Regex("^[^@\\s]{1,64}@[^@\\s]{1,255}$")
        private val BOOLEAN = Regex("^(true|false)$")
        private val INVOICE_STATUS = Regex("^(draft|open|paid|uncollectible|void)$")
        /**
         * Includes all, so an explicit all in the input behaves like the default.
         */
        private val SUBSCRIPTION_STATUS = Regex("^(active|past_due|unpaid|canceled|incomplete|incomplete_expired|trialing|paused|all)$")
        /**
         * Letters, digits, underscore and hyphen, from 8 to 255 characters.
         */
        private val IDEMPOTENCY_KEY = Regex("^[A-Za-z0-9_-]{8,255}$")
    }
}
