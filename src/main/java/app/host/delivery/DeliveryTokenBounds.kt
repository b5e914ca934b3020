/*
 * Holds input and output token counts, and construction fails if either one is negative.
 */
package app.host.delivery

data class DeliveryTokenBounds(
    val input: Long = 0,
    val output: Long = 0,
) {
    init {
        require(
            input >= 0 &&
                output >= 0)
    }
}
