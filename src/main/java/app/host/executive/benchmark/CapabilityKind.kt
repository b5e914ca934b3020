package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** Category of a benchmark capability: an engineering control, a business
 *  judgement, or runtime behaviour. */
@Serializable
enum class CapabilityKind { ENGINEERING_CONTROL, BUSINESS_JUDGEMENT, RUNTIME_BEHAVIOUR }
