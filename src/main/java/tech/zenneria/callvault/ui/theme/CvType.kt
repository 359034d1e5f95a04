package tech.zenneria.callvault.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Display styles and named text roles. Each role sets only its font size and family, plus
 * weight or letter spacing where given; everything else stays at the [TextStyle] defaults.
 */
data class CvType(
    // Display styles.
    val wordmark: TextStyle = TextStyle(
        fontSize = 28.sp,
        letterSpacing = 0.036.em,
        fontFamily = Bebas,
    ),
    val sheetTitle: TextStyle = TextStyle(
        fontSize = 19.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
    ),
    val stateBlockTitle: TextStyle = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
    ),

    // Named text roles.
    val screenTitle: TextStyle = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
    ),
    val liveTimer: TextStyle = TextStyle(
        fontSize = 17.sp,
        fontFamily = Mono,
    ),
    val batchNumber: TextStyle = TextStyle(
        fontSize = 17.sp,
        fontFamily = Mono,
    ),
    val sheetNumber: TextStyle = TextStyle(
        fontSize = 16.sp,
        fontFamily = Mono,
    ),
    val rowTitle: TextStyle = TextStyle(
        fontSize = 15.sp,
        fontFamily = Inter,
    ),
    val rowTitleUnlabelled: TextStyle = TextStyle(
        fontSize = 15.sp,
        fontFamily = Mono,
    ),
    val bannerTitle: TextStyle = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
    ),
    val buttonLabel: TextStyle = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
    ),
    val referenceValue: TextStyle = TextStyle(
        fontSize = 15.sp,
        fontFamily = Mono,
    ),
    val settingsLabel: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontFamily = Inter,
    ),
    val settingsValue: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontFamily = Inter,
    ),
    val settingsValueNumeric: TextStyle = TextStyle(
        fontSize = 13.sp,
        fontFamily = Mono,
    ),
    val segmentSelected: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
    ),
    val segmentUnselected: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontFamily = Inter,
    ),
    val smallButton: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
    ),
    val pillAction: TextStyle = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
    ),
    val secondary: TextStyle = TextStyle(
        fontSize = 13.sp,
        fontFamily = Inter,
    ),
    val metadata: TextStyle = TextStyle(
        fontSize = 13.sp,
        fontFamily = Mono,
    ),
    val caption: TextStyle = TextStyle(
        fontSize = 12.sp,
        fontFamily = Inter,
    ),
    val sectionHeader: TextStyle = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Inter,
    ),
    val rowMetadata: TextStyle = TextStyle(
        fontSize = 12.sp,
        fontFamily = Mono,
    ),
)
