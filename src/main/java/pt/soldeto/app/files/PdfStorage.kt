/*
 * Decodes a base64 PDF and writes it into an inspection-reports folder under app-private storage,
 * then returns the written file.
 */
package pt.soldeto.app.files

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.IOException

object PdfStorage {

    @Throws(IOException::class)
    fun saveBase64Pdf(
        context: Context,
        filename: String,
        base64: String
    ): File {
        val safeFilename = filename
            .ifBlank { "relatorio-fiscalizacao-tvde.pdf" }

        // Malformed base64 makes decode throw IllegalArgumentException, not IOException.
        val pdfBytes = Base64.decode(base64, Base64.DEFAULT)

        val directory = File(context.filesDir, "inspection-reports")

        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Keep only the last path segment so the file stays inside the reports directory
        val file = File(directory, File(safeFilename).name)

        // Overwrites any existing report with the same name.
        file.writeBytes(pdfBytes)

        return file
    }
}
