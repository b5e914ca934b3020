/*
 * Bundles a rich data result DTO with an executive output receipt.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.RichDataResultDto

data class ExecutiveRichOutput(
    val result: RichDataResultDto,
    val receipt: ExecutiveRichOutputReceipt,
)
