/*
 * Argument exception whose message embeds the rendered artifact identifier it was given.
 */
package app.host.artifact

class UnknownArtifactException(
    renderedArtifactId: String,
) : IllegalArgumentException("unknown rendered artifact: $renderedArtifactId")
