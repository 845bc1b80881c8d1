/*
 * Holds a language code paired with its display label, compared by value as a data class.
 */
package pt.soldeto.app.ui

internal data class AppLanguage(
    val code: String,
    val label: String,
)
