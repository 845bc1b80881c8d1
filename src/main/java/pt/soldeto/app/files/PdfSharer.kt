/*
 * Shares a PDF through the system chooser, giving receivers a FileProvider content URI with a
 * temporary read grant.
 */
package pt.soldeto.app.files

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object PdfSharer {

    fun sharePdf(context: Context, file: File) {
        // Throws if the file lies outside the paths configured for this authority's provider.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(
            shareIntent,
            "Partilhar relatório fiscalização TVDE"
        ).apply {
            // Lets a non-Activity context start the chooser.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(chooser)
    }
}
