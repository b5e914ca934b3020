/*
 * Holds a serializable record of a native source contribution whose constructor rejects malformed
 * hashes, agent ids or evidence paths.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryNativeSourceContribution(
    val schemaVersion:Int = 1,val operatorId:String,val planHash:String,val grantId:String,val startingCommit:String,
    val authorAgentId:String,val authorEvidenceRef:String,val authorEvidenceSha256:String,val sources:List<DeliverySourceChange>
) { init { val parts = authorEvidenceRef.split('/')
    // Any failed check makes require throw IllegalArgumentException, so decoding invalid data
    // fails; an evidence path such as "Artifacts/NativeMobileContributions/a//b.json" is rejected
    // for its empty segment.
    require(schemaVersion==1 && operatorId.isNotBlank() && planHash.matches(Regex("[0-9a-f]{64}")) && startingCommit.matches(Regex("[0-9a-f]{40}")) &&
        authorAgentId.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) &&
        authorEvidenceRef.startsWith("Artifacts/NativeMobileContributions/") && authorEvidenceRef.endsWith(".json") &&
        parts.none { it == ".." || it.isEmpty() } && "\\" !in authorEvidenceRef &&
        authorEvidenceSha256.matches(Regex("[0-9a-f]{64}"))) } }
