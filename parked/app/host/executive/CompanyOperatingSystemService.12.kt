package app.host.executive

import app.shared.domain.CompanyOperatingPayload
import java.security.MessageDigest

/**
 * The companion object has private helpers that pick the evidence references out of
 * a payload and compute a hex SHA-256 digest of a string.
 */
class CompanyOperatingSystemService(
    private val queue: ExecutiveWorkQueueService,
    private val pipeline: DurablePipelineGateService,
) {
    private companion object {
        /**
         * The when is exhaustive with no else branch, so adding a payload subtype fails
         * compilation here until its evidence source is chosen; Readiness alone reads refs from
         * its proof.
         */
        private fun evidence(payload: CompanyOperatingPayload): List<String> = when (payload) {
            is CompanyOperatingPayload.Readiness -> payload.proof.evidenceRefs
            is CompanyOperatingPayload.Decision -> payload.evidenceRefs
            is CompanyOperatingPayload.Handoff -> payload.evidenceRefs
            is CompanyOperatingPayload.Dependency -> payload.evidenceRefs
            is CompanyOperatingPayload.Conflict -> payload.evidenceRefs
            is CompanyOperatingPayload.History -> payload.evidenceRefs
            is CompanyOperatingPayload.Prioritisation -> payload.evidenceRefs
            is CompanyOperatingPayload.Review -> payload.evidenceRefs
            is CompanyOperatingPayload.NativeActivity -> payload.evidenceRefs
        }

        private fun hash(value: String): String {
            // UTF-8 is fixed so the same string hashes identically regardless of platform default
            // charset.
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            // Each byte becomes exactly two lowercase hex digits, because %02x zero-pads, so the
            // result is always 64 characters; for example byte 0x0a gives "0a", never "a".
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
