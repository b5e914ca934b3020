/*
 * A serializable request describing an active-testing target, technique and bounded scope, where
 * approval defaults to false with no approver.
 */
package app.host.security

import java.io.Serializable

class SorenActiveTestingScopeRequest(
    @JvmField val targetAssetId: String,
    @JvmField val targetOwnedAndAuthorisedByColter: Boolean,
    @JvmField val classification: String,
    @JvmField val technique: String,
    @JvmField val boundedScopeDescription: String,
    @JvmField val founderApproved: Boolean = false,
    @JvmField val founderApproverId: String? = null
) : Serializable
