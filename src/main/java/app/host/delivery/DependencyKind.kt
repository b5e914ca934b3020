/*
 * DependencyGraphService treats only BLOCKED_BY and BLOCKS as blocking links.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
enum class DependencyKind { BLOCKED_BY, BLOCKS, RELATED_TO, SUPERSEDES, SUPERSEDED_BY }
