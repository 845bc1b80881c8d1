/*
 * Describes a PDF attachment by filename, MIME type and base64 field, each nullable.
 */
package pt.soldeto.app.network

data class InspectionPdfDto(
    val filename: String? = null,
    val mimeType: String? = null,
    val base64: String? = null,
)
