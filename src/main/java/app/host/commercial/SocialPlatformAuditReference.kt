/*
 * Wraps auditContentQuality of a bound EzraAriaGrowthPortalService as a four-argument function
 * object. The four strings passed to invoke go straight to that method, and its
 * EzraContentQualityAuditResult is returned.
 */
package app.host.commercial

import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

private class SocialPlatformAuditReference(
  boundReceiver: Any,
) : FunctionReferenceImpl(
  4,
  boundReceiver,
  EzraAriaGrowthPortalService::class.java,
  "auditContentQuality",
  "auditContentQuality(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lapp/host/commercial/EzraContentQualityAuditResult;",
  0
), Function4<String, String, String, String, Any?> {
    override fun invoke(first: String, second: String, third: String, fourth: String): EzraContentQualityAuditResult {
        // receiver is the boundReceiver given to the constructor; if it isn't that service, the
        // cast throws ClassCastException.
        return (receiver as EzraAriaGrowthPortalService).auditContentQuality(
      first,
      second,
      third,
      fourth
    )
    }
}
