package app.shared.domain

/** Legal brand-content moves; stale content goes back through review, never straight to PUBLISHED. */
val legalContentTransitions: Map<ContentLifecycleState, Set<ContentLifecycleState>> = mapOf(
    ContentLifecycleState.DRAFT to setOf(ContentLifecycleState.IN_REVIEW, ContentLifecycleState.ARCHIVED),
    ContentLifecycleState.IN_REVIEW to setOf(ContentLifecycleState.DRAFT, ContentLifecycleState.APPROVED, ContentLifecycleState.ARCHIVED),
    ContentLifecycleState.APPROVED to setOf(ContentLifecycleState.PUBLISHED, ContentLifecycleState.IN_REVIEW, ContentLifecycleState.ARCHIVED),
    ContentLifecycleState.PUBLISHED to setOf(ContentLifecycleState.STALE, ContentLifecycleState.SUPERSEDED, ContentLifecycleState.ARCHIVED),
    ContentLifecycleState.STALE to setOf(ContentLifecycleState.IN_REVIEW, ContentLifecycleState.SUPERSEDED, ContentLifecycleState.ARCHIVED),
    ContentLifecycleState.SUPERSEDED to setOf(ContentLifecycleState.ARCHIVED),
    ContentLifecycleState.ARCHIVED to emptySet(),
)
