/*
 * Shared ARGB colors: body text, muted text and two blues.
 */
package pt.soldeto.app.ui

import androidx.compose.ui.graphics.Color

internal val LusoText = Color(0xFF111827)
internal val LusoMuted = Color(0xFF4B5563)
internal val LusoBlue = Color(0xFF1D4ED8)
internal val LusoBlueDark = Color(0xFF1E3A8A)
