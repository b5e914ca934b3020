/*
 * Serializable readiness record linking owner and worker identities to request and grant hashes, a
 * string snapshot, nonce and timestamp.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * The signature defaults to null, so a record can be built and serialized without one.
 */
@Serializable data class DeliveryNativeWorkerReady(val requestRef:String,val requestSha256:String,val grantSha256:String,val owner:DeliveryNativeWriterIdentity,val worker:DeliveryNativeWriterIdentity,val snapshot:Map<String,String>,val nonce:String,val createdAt:String,val signature:String?=null)
