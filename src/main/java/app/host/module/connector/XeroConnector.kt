/*
 * Turns a capability key and string inputs into one Xero Accounting API call for the organisation
 * bound to the connection. execute checks the capability, token and tenant id and builds the auth
 * and tenant headers. It then sends reads to list and the two creates to createDraftInvoice or
 * createContact, which check their input, build the JSON body by hand and go through write. list
 * and write both send through the shared ProviderCallSupport and turn answers that are not ok into
 * results via xeroError. Each returned object is flattened into a string map by a map function
 * whose compact drops empty fields. Paging state lives only in a page:N cursor handed back to the
 * caller.
 */
package app.host.module.connector

import app.shared.domain.CapabilityError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest
import java.time.LocalDate

/**
 * Xero Accounting API connector for one organisation (the xero-tenant-id bound to the connection).
 * Invoice writes are drafts only (never AUTHORISED, never emailed); decimal money is passed and
 * returned verbatim; every mutation carries an Idempotency-Key; mapped fields are PII-minimal.
 */
class XeroConnector : ModuleConnector {
    override val moduleKey: String = MODULE_KEY
    /**
     * All HTTP, JSON helpers, cursor binding and result building go through this helper, created
     * with the provider name and the base key constant; the connector itself only builds paths,
     * headers and bodies.
     */
    private val support = ProviderCallSupport("xero", TRUSTED_BASE_KEY)
    /**
     * Used only by parseLines, to turn the lineItems text into a JSON tree.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun execute(context: ConnectorExecutionContext, input: Map<String, String>): ConnectorOperationResult {
        // Unknown capabilities are rejected before the credential is resolved, so an unsupported
        // key never reaches credential handling.
        if (context.capabilityKey !in KNOWN_CAPABILITIES) return support.unsupported(context.capabilityKey)
        // A null from resolve() and a credential with neither token both end as
        // PROVIDER_AUTH_EXPIRED.
        val credential = context.credential.resolve()
            ?: return support.fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "credential unavailable for xero connection")
        // The access token is preferred over the bearer token when both are set.
        val token = credential.accessToken ?: credential.bearerToken
            ?: return support.fail(CapabilityError.PROVIDER_AUTH_EXPIRED, "xero credential has no usable token")
        // The tenant comes from the runtime provider account id, falling back to the connection's
        // provider identity. After trimming it must be a GUID, so a blank or non-GUID value asks
        // for a reconnect instead of being sent as the xero-tenant-id header.
        val tenant = (context.providerRuntimeContext.providerAccountId ?: context.providerIdentity).trim().takeIf { GUID.matches(it) }
            ?: return support.fail(CapabilityError.CONNECTION_NOT_READY, "xero organisation not selected - reconnect")
        // Both headers go on every call; list adds If-Modified-Since and write adds
        // Idempotency-Key to copies of this map.
        val headers = mapOf("Authorization" to "Bearer $token", "xero-tenant-id" to tenant)
        return when (context.capabilityKey) {
            CAP_CONTACTS_READ -> list(context, headers, input, "Contacts", null, ::mapContact)
            // Invoices and bills use the same Invoices resource and differ only in the where
            // filter on Type: ACCREC for receivables here, ACCPAY for payables below.
            CAP_INVOICES_READ -> list(context, headers, input, "Invoices", "Type==\"ACCREC\"", ::mapInvoice)
            CAP_BILLS_READ -> list(context, headers, input, "Invoices", "Type==\"ACCPAY\"", ::mapInvoice)
            // The chart of accounts is read in one unpaged request, so no page parameter is sent
            // and no next cursor is returned.
            CAP_ACCOUNTS_READ -> list(context, headers, input, "Accounts", null, ::mapAccount, paged = false)
            CAP_BANK_TRANSACTIONS_READ -> list(context, headers, input, "BankTransactions", null, BankTransactionMapping(this))
            CAP_PAYMENTS_READ -> list(context, headers, input, "Payments", null, PaymentMapping(this))
            CAP_INVOICES_DRAFT_CREATE -> createDraftInvoice(context, headers, input)
            CAP_CONTACTS_CREATE -> createContact(context, headers, input)
            else -> support.unsupported(context.capabilityKey)
        }
    }

    /**
     * Reads one page of a resource: checks the cursor and the optional modifiedSince, builds the
     * query, sends a GET and maps each object in the array named after the resource. where is a
     * raw filter expression that gets URL-encoded; paged=false leaves out the page and never
     * yields a next cursor.
     */
    private suspend fun list(
        context: ConnectorExecutionContext,
        headers: Map<String, String>,
        input: Map<String, String>,
        resource: String,
        where: String?,
        mapper: (JsonObject) -> Map<String, String>,
        paged: Boolean = true,
    ): ConnectorOperationResult {
        // A null from providerCursor is treated as an invalid cursor; an empty string means the
        // first request.
        val cursor = support.providerCursor(context, input) ?: return support.invalidCursor()
        // Only the form page:N with N at least 1 is accepted. Examples: empty gives 1 and page:3
        // gives 3. page:0 fails the range check, and a bare 3 fails because removePrefix returns
        // it unchanged and the takeIf rejects an unchanged string.
        val page = if (cursor.isEmpty()) 1 else cursor.removePrefix("page:").takeIf { it != cursor }?.toIntOrNull()?.takeIf { it >= 1 }
            ?: return support.invalidCursor()
        val extra = mutableMapOf<String, String>()
        // A blank modifiedSince is ignored; any other value must parse as an ISO local date, or
        // the request is rejected before anything is sent.
        input["modifiedSince"]?.takeIf { it.isNotBlank() }?.let {
            val since = runCatching { LocalDate.parse(it) }.getOrNull() ?: return support.invalid("modifiedSince must be YYYY-MM-DD")
            // The header carries midnight of that day: a YYYY-MM-DD input is sent as that date
            // followed by T00:00:00.
            extra["If-Modified-Since"] = "${since}T00:00:00"
        }
        // Example: Invoices on page 2 with the ACCREC filter gives Invoices?page=2&where= plus the
        // encoded filter. Unpaged Accounts with no filter gives just Accounts, with no question
        // mark.
        val path = buildString {
            append(resource)
            val params = mutableListOf<String>()
            if (paged) params += "page=$page"
            where?.let { params += "where=${support.encode(it)}" }
            if (params.isNotEmpty()) append('?').append(params.joinToString("&"))
        }
        // A null response is reported as a read timeout.
        val response = support.send(context, "GET", path, headers + extra) ?: return support.timeout(isWrite = false)
        // 304 Not Modified answers an If-Modified-Since request when nothing changed; it is
        // reported as success with no items and no next cursor.
        if (response.status == 304) return support.ok(context, emptyList(), null)
        if (!response.isOk) return xeroError(response, isWrite = false)
        // The body must be an object holding an array named after the resource, such as Contacts;
        // anything else is reported as malformed.
        val root = support.parseObject(response.body) ?: return support.malformed()
        val rows = support.objects(root[resource]) ?: return support.malformed()
        val items = rows.map(mapper)
        // Xero pages hold PAGE_SIZE rows; a full page means another may follow.
        val next = if (paged && rows.size >= PAGE_SIZE) "page:${page + 1}" else null
        // Evidence records only the resource, page and count, not the contents of any row.
        context.evidence.recordSummary("xero $resource read page=$page count=${items.size}")
        // The next cursor passes through bindCursor before it reaches the caller; null means there
        // is no further page.
        return support.ok(context, items, support.bindCursor(context, next))
    }

    /**
     * Checks every input before building the body, so an invalid field never sends a request. Type
     * is fixed to ACCREC and Status to DRAFT in the body, and the returned status is checked again
     * after write.
     */
    private suspend fun createDraftInvoice(context: ConnectorExecutionContext, headers: Map<String, String>, input: Map<String, String>): ConnectorOperationResult {
        // contactId is trimmed and must be a GUID.
        val contactId = input["contactId"]?.trim()?.takeIf { GUID.matches(it) } ?: return support.invalid("contactId must be a Xero contact id")
        // parseLines returns null for any bad line, so a single malformed entry rejects the whole
        // request with this message.
        val lines = parseLines(input["lineItems"]) ?: return support.invalid(
            "lineItems must be a JSON array (1-$MAX_LINES) of {description, quantity, unitAmount, accountCode} with decimal quantity and unitAmount",
        )
        // Blank means no due date. The return inside let leaves createDraftInvoice, not just the
        // lambda.
        val dueDate = input["dueDate"]?.takeIf { it.isNotBlank() }?.let {
            runCatching { LocalDate.parse(it) }.getOrNull() ?: return support.invalid("dueDate must be YYYY-MM-DD")
        }
        // A blank reference is dropped; one over 255 characters is rejected rather than cut.
        val reference = input["reference"]?.takeIf { it.isNotBlank() }?.also { if (it.length > 255) return support.invalid("reference exceeds 255 characters") }
        // A missing or blank value defaults to Exclusive; anything outside the three allowed
        // values is rejected on the next line.
        val amountTypes = input["lineAmountTypes"]?.takeIf { it.isNotBlank() } ?: "Exclusive"
        if (amountTypes !in LINE_AMOUNT_TYPES) return support.invalid("lineAmountTypes must be one of $LINE_AMOUNT_TYPES")
        // Text values go through jsonString while fixed keys are literals, and optional fields are
        // left out rather than written as null.
        val invoice = buildString {
            append("{\"Type\":\"ACCREC\",\"Status\":\"DRAFT\"")
            append(",\"Contact\":{\"ContactID\":").append(support.jsonString(contactId)).append('}')
            append(",\"LineAmountTypes\":").append(support.jsonString(amountTypes))
            dueDate?.let { append(",\"DueDate\":").append(support.jsonString(it.toString())) }
            reference?.let { append(",\"Reference\":").append(support.jsonString(it)) }
            append(",\"LineItems\":[")
            lines.forEachIndexed { i, line ->
                if (i > 0) append(',')
                // Quantity and UnitAmount are written as the caller's decimal literals, unchanged.
                append("{\"Description\":").append(support.jsonString(line.description))
                // DECIMAL has already limited this text to digits, an optional leading minus and
                // one dot.
                append(",\"Quantity\":").append(line.quantity)
                append(",\"UnitAmount\":").append(line.unitAmount)
                // Account code and tax type are written only when the line has them.
                line.accountCode?.let { append(",\"AccountCode\":").append(support.jsonString(it)) }
                line.taxType?.let { append(",\"TaxType\":").append(support.jsonString(it)) }
                append('}')
            }
            append("]}")
        }
        // The single invoice is wrapped in an Invoices array; write adds the idempotency key and
        // sends it.
        val result = write(context, headers, input, "Invoices", "{\"Invoices\":[$invoice]}", ::mapInvoice)
        // Reads the status of the first mapped item. A failed write, or an item without a status,
        // gives null, and the result is returned unchanged.
        val status = result.data.items.firstOrNull()?.get("status")
        // The draft-only rule is checked on the answer too: anything but DRAFT is reported, not hidden.
        if (status != null && status != "DRAFT") {
            return support.fail(CapabilityError.INTERNAL_ERROR, "xero returned invoice status $status for a draft create")
        }
        return result
    }

    /**
     * Sends only a name and an optional email; no other contact field is ever written.
     */
    private suspend fun createContact(context: ConnectorExecutionContext, headers: Map<String, String>, input: Map<String, String>): ConnectorOperationResult {
        // The trimmed name must be 1 to 255 characters.
        val name = input["name"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 255 } ?: return support.invalid("name is required (max 255 characters)")
        // A blank email is left out. A present one needs a single @, with 1 to 64 non-space
        // characters before it and 1 to 255 after.
        val email = input["email"]?.trim()?.takeIf { it.isNotEmpty() }?.also {
            if (!EMAIL.matches(it)) return support.invalid("email is malformed")
        }
        val contact = buildString {
            append("{\"Name\":").append(support.jsonString(name))
            email?.let { append(",\"EmailAddress\":").append(support.jsonString(it)) }
            append('}')
        }
        return write(context, headers, input, "Contacts", "{\"Contacts\":[$contact]}", ::mapContact)
    }

    /**
     * Shared create path: picks the Idempotency-Key, sends a PUT with the JSON body, and maps the
     * first object returned under the resource name. When the request went out but the answer
     * cannot be read, the result is an unknown outcome rather than a failure, since the create may
     * have happened.
     */
    private suspend fun write(
        context: ConnectorExecutionContext,
        headers: Map<String, String>,
        input: Map<String, String>,
        resource: String,
        body: String,
        mapper: (JsonObject) -> Map<String, String>,
    ): ConnectorOperationResult {
        // A caller key is used only when it is 8 to 128 letters, digits, underscores or dashes.
        // Otherwise the key is the hex SHA-256 of connection, capability, correlation id and body.
        // A retry with the same correlation id and body reuses the key, while any change to the
        // body gives a new one.
        val idempotencyKey = input["idempotencyKey"]?.takeIf { IDEMPOTENCY_KEY.matches(it) }
            ?: sha256("${context.connectionId.value}|${context.capabilityKey}|${context.correlationId}|$body").take(64)
        // PUT creates only; summarizeErrors=false makes a validation failure come back as a 400.
        val response = support.send(
            context, "PUT", "$resource?summarizeErrors=false", headers + ("Idempotency-Key" to idempotencyKey), body, "application/json",
        ) ?: return support.timeout(isWrite = true)
        if (!response.isOk) return xeroError(response, isWrite = true)
        // No body, no array or an empty array all give an unknown outcome.
        val created = support.objects(support.parseObject(response.body)?.get(resource))?.firstOrNull() ?: return support.unknownOutcome()
        val item = mapper(created)
        // The id comes from the mapper, so a returned row whose id field is empty, and so dropped
        // by compact, is also an unknown outcome.
        val id = item["id"] ?: return support.unknownOutcome()
        // The entity ref uses the lowercased resource name, as in xero:invoices:<id>, not the
        // singular prefix the mappers put in providerRef.
        context.evidence.recordProviderEntityRef("xero:${resource.lowercase()}:$id")
        context.evidence.recordSummary("xero ${resource.lowercase()} created id=$id")
        // Success carries the one created item and no cursor.
        return support.ok(context, listOf(item), null)
    }

    /**
     * A 400 becomes an invalid-input result carrying Xero's own text; every other status goes to
     * the shared mapping.
     */
    private fun xeroError(response: SafeHttpResponse, isWrite: Boolean): ConnectorOperationResult {
        if (response.status == 400) {
            val root = support.parseObject(response.body)
            // Message is preferred and Detail is used when Message is blank. The text is cut to
            // 200 characters and left out entirely when both are blank.
            val message = support.str(root, "Message").ifBlank { support.str(root, "Detail") }.take(200)
            return support.invalid("xero rejected the request${if (message.isNotBlank()) " ($message)" else ""}")
        }
        return support.mapError(response, isWrite)
    }

    /**
     * Only the listed fields survive, and compact drops the empty ones. providerRef always keeps
     * its prefix, even when ContactID is empty.
     */
    internal fun mapContact(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "ContactID"),
        "name" to support.str(o, "Name"),
        "status" to support.str(o, "ContactStatus"),
        "isCustomer" to support.str(o, "IsCustomer"),
        "isSupplier" to support.str(o, "IsSupplier"),
        "updatedDateUtc" to support.str(o, "UpdatedDateUTC"),
        "providerRef" to "xero:contact:${support.str(o, "ContactID")}",
    )

    /**
     * Contact id and name come from the nested Contact object. Amounts are the text str gives for
     * Xero's values, with no numeric conversion.
     */
    internal fun mapInvoice(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "InvoiceID"),
        "number" to support.str(o, "InvoiceNumber"),
        "type" to support.str(o, "Type"),
        "status" to support.str(o, "Status"),
        "contactId" to support.str(support.obj(o, "Contact"), "ContactID"),
        "contactName" to support.str(support.obj(o, "Contact"), "Name"),
        "date" to support.str(o, "DateString"),
        "dueDate" to support.str(o, "DueDateString"),
        "currency" to support.str(o, "CurrencyCode"),
        "subTotal" to support.str(o, "SubTotal"),
        "totalTax" to support.str(o, "TotalTax"),
        "total" to support.str(o, "Total"),
        "amountDue" to support.str(o, "AmountDue"),
        "amountPaid" to support.str(o, "AmountPaid"),
        "reference" to support.str(o, "Reference"),
        "updatedDateUtc" to support.str(o, "UpdatedDateUTC"),
        "providerRef" to "xero:invoice:${support.str(o, "InvoiceID")}",
    )

    /**
     * Maps one chart-of-accounts entry; since the list is read unpaged, every entry comes from a
     * single response.
     */
    internal fun mapAccount(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "AccountID"),
        "code" to support.str(o, "Code"),
        "name" to support.str(o, "Name"),
        "type" to support.str(o, "Type"),
        "class" to support.str(o, "Class"),
        "status" to support.str(o, "Status"),
        "taxType" to support.str(o, "TaxType"),
        "providerRef" to "xero:account:${support.str(o, "AccountID")}",
    )

    /**
     * Bank account id and name come from the nested BankAccount object, and contact id from the
     * nested Contact.
     */
    internal fun mapBankTransaction(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "BankTransactionID"),
        "type" to support.str(o, "Type"),
        "status" to support.str(o, "Status"),
        "contactId" to support.str(support.obj(o, "Contact"), "ContactID"),
        "bankAccountId" to support.str(support.obj(o, "BankAccount"), "AccountID"),
        "bankAccountName" to support.str(support.obj(o, "BankAccount"), "Name"),
        "date" to support.str(o, "DateString"),
        "currency" to support.str(o, "CurrencyCode"),
        "subTotal" to support.str(o, "SubTotal"),
        "total" to support.str(o, "Total"),
        "isReconciled" to support.str(o, "IsReconciled"),
        "reference" to support.str(o, "Reference"),
        "updatedDateUtc" to support.str(o, "UpdatedDateUTC"),
        "providerRef" to "xero:bank_transaction:${support.str(o, "BankTransactionID")}",
    )

    /**
     * Invoice id and number come from the nested Invoice object, and account id from the nested
     * Account.
     */
    internal fun mapPayment(o: JsonObject): Map<String, String> = compact(
        "id" to support.str(o, "PaymentID"),
        "date" to support.str(o, "Date"),
        "amount" to support.str(o, "Amount"),
        "status" to support.str(o, "Status"),
        "paymentType" to support.str(o, "PaymentType"),
        "invoiceId" to support.str(support.obj(o, "Invoice"), "InvoiceID"),
        "invoiceNumber" to support.str(support.obj(o, "Invoice"), "InvoiceNumber"),
        "accountId" to support.str(support.obj(o, "Account"), "AccountID"),
        "reference" to support.str(o, "Reference"),
        "isReconciled" to support.str(o, "IsReconciled"),
        "updatedDateUtc" to support.str(o, "UpdatedDateUTC"),
        "providerRef" to "xero:payment:${support.str(o, "PaymentID")}",
    )

    /**
     * quantity and unitAmount stay as checked decimal text; accountCode and taxType are null when
     * absent.
     */
    private data class Line(val description: String, val quantity: String, val unitAmount: String, val accountCode: String?, val taxType: String?)

    /** Null when the array or any line is malformed; decimals must be plain literals, kept as text. */
    private fun parseLines(raw: String?): List<Line>? {
        // Null input, invalid JSON or a value that is not an array all give null; the return
        // inside runCatching leaves parseLines.
        val array = runCatching { json.parseToJsonElement(raw ?: return null) as? JsonArray }.getOrNull() ?: return null
        // Example: an empty array or 51 lines gives null, while 1 to 50 lines go on to the
        // per-line checks.
        if (array.isEmpty() || array.size > MAX_LINES) return null
        return array.map { element ->
            val o = element as? JsonObject ?: return null
            // The description must be non-blank and at most 4000 characters.
            val description = support.str(o, "description").takeIf { it.isNotBlank() && it.length <= 4000 } ?: return null
            // quantity and unitAmount may arrive as JSON numbers or strings; both are checked as
            // text.
            val quantity = decimal(o["quantity"]) ?: return null
            val unitAmount = decimal(o["unitAmount"]) ?: return null
            // Empty means absent; a present code must be 1 to 50 letters, digits, dots,
            // underscores or dashes.
            val accountCode = support.str(o, "accountCode").takeIf { it.isNotEmpty() }?.also { if (!CODE.matches(it)) return null }
            val taxType = support.str(o, "taxType").takeIf { it.isNotEmpty() }?.also { if (!CODE.matches(it)) return null }
            Line(description, quantity, unitAmount, accountCode, taxType)
        }
    }

    /**
     * content gives the text of either a number or a string, so 12.5 and "12.5" both pass. DECIMAL
     * allows up to 13 integer and 4 fractional digits, so 1e3, .5, 1.23456, true and null all
     * fail.
     */
    private fun decimal(element: Any?): String? = (element as? JsonPrimitive)?.content?.takeIf { DECIMAL.matches(it) }

    /**
     * Keeps insertion order and drops empty strings, which the code treats as the value str gives
     * for a missing field.
     */
    private fun compact(vararg pairs: Pair<String, String>): Map<String, String> = linkedMapOf(*pairs).filterValues { it.isNotEmpty() }

    /**
     * Lowercase hex at two characters per byte, 64 characters in all.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    companion object {
        const val MODULE_KEY: String = "xero"
        const val TRUSTED_BASE_KEY: String = "xero"
        const val DEFAULT_BASE_URL: String = "https://api.xero.com/api.xro/2.0/"

        const val CAP_CONTACTS_READ: String = "xero.contacts.read"
        const val CAP_INVOICES_READ: String = "xero.invoices.read"
        const val CAP_BILLS_READ: String = "xero.bills.read"
        const val CAP_ACCOUNTS_READ: String = "xero.accounts.read"
        const val CAP_BANK_TRANSACTIONS_READ: String = "xero.bank_transactions.read"
        const val CAP_PAYMENTS_READ: String = "xero.payments.read"
        const val CAP_INVOICES_DRAFT_CREATE: String = "xero.invoices.draft.create"
        const val CAP_CONTACTS_CREATE: String = "xero.contacts.create"

        const val PAGE_SIZE: Int = 100
        const val MAX_LINES: Int = 50

        /**
         * Key, label, and a flag that is true for the two create capabilities only.
         * KNOWN_CAPABILITIES is derived from this list, so a new capability needs an entry here
         * and a branch in execute.
         */
        val CAPABILITIES: List<Triple<String, String, Boolean>> = listOf(
            Triple(CAP_CONTACTS_READ, "Read Xero contacts", false),
            Triple(CAP_INVOICES_READ, "Read Xero invoices", false),
            Triple(CAP_BILLS_READ, "Read Xero bills", false),
            Triple(CAP_ACCOUNTS_READ, "Read Xero chart of accounts", false),
            Triple(CAP_BANK_TRANSACTIONS_READ, "Read Xero bank transactions", false),
            Triple(CAP_PAYMENTS_READ, "Read Xero payments", false),
            Triple(CAP_INVOICES_DRAFT_CREATE, "Create Xero draft invoice", true),
            Triple(CAP_CONTACTS_CREATE, "Create Xero contact", true),
        )

        private val KNOWN_CAPABILITIES: Set<String> = CAPABILITIES.map { it.first }.toSet()
        private val LINE_AMOUNT_TYPES = setOf("Exclusive", "Inclusive", "NoTax")
        /**
         * The 8-4-4-4-12 hex form in either case, without braces.
         */
        private val GUID = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
        private val DECIMAL = Regex("^-?[0-9]{1,13}(\\.[0-9]{1,4})?$")
        private val CODE = Regex("^[A-Za-z0-9_.-]{1,50}$")
        private val EMAIL = Regex("^[^@\\s]{1,64}@[^@\\s]{1,255}$")
        /**
         * Accepts 8 to 128 characters of letters, digits, underscores or dashes.
         */
        private val IDEMPOTENCY_KEY = Regex("^[A-Za-z0-9_-]{8,128}$")
    }
}
