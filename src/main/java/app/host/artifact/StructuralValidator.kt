package app.host.artifact

import app.shared.domain.RasterisedPage
import app.shared.domain.StructuralDefect
import app.shared.domain.StructuralDefectKind
import java.util.UUID

/** Finds layout defects in rasterised pages: no pages at all, blank pages, and pages of another size. */
class StructuralValidator {
    fun validate(pages: List<RasterisedPage>): List<StructuralDefect> {
        // An empty page list is a defect in itself, never a pass.
        if (pages.isEmpty()) return listOf(defect(StructuralDefectKind.BLANK_PAGE, null, "the artifact has no pages"))
        val defects = mutableListOf<StructuralDefect>()
        // Every page is compared with the first, so an odd first page makes every other page
        // report a mismatch.
        val first = pages.first()
        for (page in pages) {
            // A page with images but no text, or text but no images, is not blank.
            if (page.extractedText.isBlank() && !page.hasImages) {
                defects += defect(StructuralDefectKind.BLANK_PAGE, page.pageNumber, "page ${page.pageNumber} has neither text nor images")
            }
            if (page.widthPx != first.widthPx || page.heightPx != first.heightPx) {
                defects += defect(
                    StructuralDefectKind.PAGE_SIZE_MISMATCH, page.pageNumber,
                    "page ${page.pageNumber} is ${page.widthPx}x${page.heightPx}px; page ${first.pageNumber} is ${first.widthPx}x${first.heightPx}px",
                )
            }
        }
        return defects
    }

    /**
     * The fourth field is always null for these defects.
     */
    private fun defect(kind: StructuralDefectKind, page: Int?, description: String) =
        StructuralDefect(UUID.randomUUID().toString(), kind, page, null, description)
}
