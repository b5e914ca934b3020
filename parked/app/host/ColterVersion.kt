package app.host

/**
 * Version de Colter, resuelta a partir de las propiedades del sistema.
 */
object ColterVersion {
    /**
     * Read once when the object initializes; later changes to the system property are not seen.
     */
    val VERSION: String = resolveColterVersion(
        propertyVersion = System.getProperty("colter.app.version"),
    )

    val BUILD_NUMBER: String = resolveColterBuildNumber(
        propertyBuildNumber = System.getProperty("colter.build.number"),
    )

    /**
     * For example, version 1.2.0 and build 45 give "1.2.0 build 45".
     */
    fun getFullVersion(): String = "$VERSION build $BUILD_NUMBER"
}
