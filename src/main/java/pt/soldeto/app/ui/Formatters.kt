package pt.soldeto.app.ui

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

private val LISBON: ZoneId = ZoneId.of("Europe/Lisbon")
private val TYPED_DATE = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT)
private val SHORT_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val HOUR = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Up to 8 typed digits shown as dd-mm-yyyy: "1205" gives "12-05", "12052027" gives "12-05-2027".
 */
fun formatDateInput(raw: String): String = buildString {
    raw.filter { it.isDigit() }.take(8).forEachIndexed { index, digit ->
        if (index == 2 || index == 4) append('-')
        append(digit)
    }
}

/**
 * The typed dd-mm-yyyy as yyyy-MM-dd, or "" while it is not a complete real date.
 */
fun normalizeExpiryDate(typed: String): String =
    runCatching { LocalDate.parse(typed, TYPED_DATE).toString() }.getOrDefault("")

/**
 * Seconds as "Xh YYmin", e.g. 3725 gives "1h 02min".
 */
fun formatDuration(totalSeconds: Long): String {
    val safeSeconds = totalSeconds.coerceAtLeast(0)
    return "${safeSeconds / 3600}h ${((safeSeconds % 3600) / 60).toString().padStart(2, '0')}min"
}

private fun lisbonTime(iso: String?): ZonedDateTime? =
    iso?.let { runCatching { OffsetDateTime.parse(it).atZoneSameInstant(LISBON) }.getOrNull() }

/**
 * An ISO-8601 time as dd/MM/yyyy in Lisbon, or "—" when missing or unreadable.
 */
fun lusoReportFormatShortDate(iso: String?): String = lisbonTime(iso)?.format(SHORT_DATE) ?: "—"

/**
 * An ISO-8601 time as HH:mm in Lisbon, or "—" when missing or unreadable.
 */
fun lusoReportFormatHour(iso: String?): String = lisbonTime(iso)?.format(HOUR) ?: "—"

/**
 * Seconds as HH:MM:SS for the report's session rows.
 */
fun lusoReportFormatDuration(totalSeconds: Long): String {
    val safeSeconds = totalSeconds.coerceAtLeast(0)
    return "%02d:%02d:%02d".format(safeSeconds / 3600, (safeSeconds % 3600) / 60, safeSeconds % 60)
}

/**
 * "" for a blank address, "https://" before one without a scheme, else the address as given.
 */
fun normalizePromotionUrl(url: String): String {
    val trimmed = url.trim()
    return when {
        trimmed.isEmpty() -> ""
        trimmed.contains("://") -> trimmed
        else -> "https://$trimmed"
    }
}
