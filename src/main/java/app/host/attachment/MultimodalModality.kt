/*
 * Names the attachment kinds carried by interpretation results and model invoker calls.
 */
package app.host.attachment

enum class MultimodalModality {
    IMAGE,
    /**
     * For PDF, invokers receive the extracted text and tables inside the prompt.
     */
    PDF,
    TEXT,
    UNSUPPORTED
}
