package tech.zenneria.callvault.ui.directory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.icons.Plus
import tech.zenneria.callvault.ui.theme.Cv

/** Shared composable lambdas used by the directory screen. */
object `ComposableSingletons$DirectoryScreenKt` {
  // Large plus icon drawn in the canvas colour.
  internal val `lambda$-394774770`: @Composable () -> Unit =
    composableLambdaInstance(-394774770, false, @Composable {
      // The only larger icon here: 22 dp in the canvas colour, unlike the two 14 dp primary-text
      // icons below.
      Plus(
        size = 22.dp,
        color = Cv.colors.canvas,
      )
    }) as @Composable () -> Unit

  // Small plus icon drawn in the primary text colour.
  internal val `lambda$1009412841`: @Composable () -> Unit =
    composableLambdaInstance(1009412841, false, @Composable {
      // Draws the same as the next lambda, but each has its own key and instance.
      Plus(
        size = 14.dp,
        color = Cv.colors.textPrimary,
      )
    }) as @Composable () -> Unit

  // Small plus icon drawn in the primary text colour.
  internal val `lambda$970477388`: @Composable () -> Unit =
    composableLambdaInstance(970477388, false, @Composable {
      Plus(
        size = 14.dp,
        color = Cv.colors.textPrimary,
      )
    }) as @Composable () -> Unit
}
