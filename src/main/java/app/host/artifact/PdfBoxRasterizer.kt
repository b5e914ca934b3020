/*
 * Turns a PDF file into per-page evidence and reports on its fonts and images. rasterize loads the
 * file and renders each page at dpi as an RGB image saved as PNG. It hashes the PNG bytes with the
 * content store's SHA-256 helper and extracts that page's text alone. inspect works on an already
 * loaded document, which the caller keeps and closes. Both walk page resources recursively into
 * form XObjects, using a seen set so a resource reached twice is read once.
 */
package app.host.artifact

import app.shared.domain.RasterisedPage
import app.shared.domain.RenderedArtifact
import app.shared.domain.TenantContext
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

/**
 * Rasterises a PDF with PDFBox into PNG pages in [outputDir], independently of the renderer that
 * wrote it: each page's text is extracted and its pixels hashed, so validators read real evidence.
 */
class PdfBoxRasterizer(
    private val outputDir: File,
    private val dpi: Float = 96f,
) : ArtifactRasterizer {

    /** Fonts the document uses without embedding them, and the 1-based pages that carry images. */
    data class Inspection(
        val unembeddedFonts: List<String>,
        val pagesWithImages: List<Int>,
    )

    override fun rasterize(ctx: TenantContext, rendered: RenderedArtifact, documentRef: String): List<RasterisedPage> {
        val file = File(documentRef)
        /**
         * A missing file fails with IllegalArgumentException before anything is written.
         */
        require(file.isFile) { "document ${rendered.renderedArtifactId} not found at $documentRef" }
        outputDir.mkdirs()
        /**
         * use closes the document only after every page has been mapped, since map builds the
         * whole list inside the block.
         */
        return PDDocument.load(file).use { doc ->
            val pdfRenderer = PDFRenderer(doc)
            val stripper = PDFTextStripper()
            (0 until doc.numberOfPages).map { index ->
                val image = pdfRenderer.renderImageWithDPI(index, dpi, ImageType.RGB)
                val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
                // Page files are named by artifact id and 1-based page number, so a second run for
                // the same artifact overwrites them.
                File(outputDir, "${rendered.renderedArtifactId}-page-${index + 1}.png").writeBytes(png)
                // One stripper is reused; narrowing its inclusive 1-based page range to this page
                // makes getText return only this page's text.
                stripper.startPage = index + 1
                stripper.endPage = index + 1
                RasterisedPage(
                    pageNumber = index + 1,
                    widthPx = image.width,
                    heightPx = image.height,
                    imageHash = HostContentAddressedArtifactStore.digestOf(png),
                    extractedText = stripper.getText(doc),
                    hasImages = hasImages(doc.getPage(index).resources, mutableSetOf()),
                )
            }
        }
    }

    fun inspect(doc: PDDocument): Inspection {
        val unembedded = sortedSetOf<String>()
        val pagesWithImages = mutableListOf<Int>()
        // Each page gets a fresh seen set, so resources shared by several pages are checked on
        // each of them.
        doc.pages.forEachIndexed { index, page ->
            collectUnembeddedFonts(page.resources, unembedded, mutableSetOf())
            if (hasImages(page.resources, mutableSetOf())) pagesWithImages += index + 1
        }
        return Inspection(unembedded.toList(), pagesWithImages)
    }

    private fun collectUnembeddedFonts(resources: PDResources?, into: MutableSet<String>, seen: MutableSet<PDResources>) {
        if (resources == null || !seen.add(resources)) return
        for (name in resources.fontNames) {
            // A font that fails to load is skipped; a font with no name is reported by its
            // resource key.
            val font = try { resources.getFont(name) } catch (_: IOException) { null } ?: continue
            if (!font.isEmbedded) into += font.name ?: name.name
        }
        for (name in resources.xObjectNames) {
            val xObject = try { resources.getXObject(name) } catch (_: IOException) { null }
            if (xObject is PDFormXObject) collectUnembeddedFonts(xObject.resources, into, seen)
        }
    }

    private fun hasImages(resources: PDResources?, seen: MutableSet<PDResources>): Boolean {
        // Revisiting a resource returns false, which also ends recursion through forms that refer
        // back to each other.
        if (resources == null || !seen.add(resources)) return false
        return resources.xObjectNames.any { name ->
            when (val xObject = try { resources.getXObject(name) } catch (_: IOException) { null }) {
                is PDImageXObject -> true
                is PDFormXObject -> hasImages(xObject.resources, seen)
                else -> false
            }
        }
    }
}
