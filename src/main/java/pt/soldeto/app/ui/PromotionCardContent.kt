/*
 * Renders one promotion as a card row with an emoji, then a title and description stacked in a
 * column, then an outlined button that opens the promotion's link. The class holds the promotion
 * and a Context. Content is an extension on ColumnScope, so it can only be called inside a
 * Column's content block. Tapping the button passes ctaUrl through normalizePromotionUrl and, if
 * the result is not blank, starts an ACTION_VIEW activity for it.
 */
package pt.soldeto.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pt.soldeto.app.network.PromotionItemResponse

class PromotionCardContent(
    private val promotion: PromotionItemResponse,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank or whitespace-only emoji falls back to the gift emoji, so the leading slot
            // is never empty.
            Text(
                text = promotion.emoji.ifBlank { "🎁" },
                style = MaterialTheme.typography.titleMedium,
            )

            // weight(1f) gives this column all the width left after the emoji and the button, so
            // long text is cut off by maxLines instead of pushing the button out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = promotion.title,
                    color = LusoText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = promotion.description,
                    modifier = Modifier.padding(top = 1.dp),
                    color = LusoMuted,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            OutlinedButton(
                onClick = { openPromotionUrl(promotion, context) },
                modifier = Modifier.height(34.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text(promotion.ctaText) }
        }
    }

    /**
     * Does nothing when the normalized URL is blank, so a promotion without a usable link leaves
     * the button tappable but inert.
     */
    private fun openPromotionUrl(promotion: PromotionItemResponse, context: Context) {
        val normalizedUrl = normalizePromotionUrl(promotion.ctaUrl)
        if (normalizedUrl.isBlank()) return
        // Failures to launch a viewer are ignored.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as an
            // application context, where Android otherwise throws; runCatching also absorbs the
            // case where no app can handle the URI.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
