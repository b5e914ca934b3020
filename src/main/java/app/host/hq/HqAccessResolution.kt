/*
 * Models three outcomes: authorised with an access context, denied, or unavailable, with no
 * payload for the last two.
 */
package app.host.hq

sealed class HqAccessResolution {
    data class Authorised(val context: HqAccessContext) : HqAccessResolution()
    data object Denied : HqAccessResolution()
    data object Unavailable : HqAccessResolution()
}
