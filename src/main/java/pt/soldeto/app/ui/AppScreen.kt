/*
 * Defines a fixed set of three screen values: LOGIN, REGISTER and HOME.
 */
package pt.soldeto.app.ui

internal enum class AppScreen {
    LOGIN,
    REGISTER,
    HOME,
}
