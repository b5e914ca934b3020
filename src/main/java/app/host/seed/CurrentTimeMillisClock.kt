package app.host.seed

/**
 * A stateless singleton function whose every call returns System.currentTimeMillis().
 */
internal object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
