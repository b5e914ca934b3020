package app.host.executive

import kotlin.jvm.JvmField

/** Axiom's operating contract: identity, owned domains, prohibited actions and bounded tools. */
public class AxiomOperatingContract(
    @JvmField public val executiveId: String,
    @JvmField public val name: String,
    @JvmField public val title: String,
    @JvmField public val department: String,
    @JvmField public val ownedDomains: List<String>,
    @JvmField public val prohibitedActions: List<String>,
    @JvmField public val boundedTools: List<String>,
)
