package tech.zenneria.callvault.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.zenneria.callvault.ui.theme.Cv

/**
 * Segment indices map straight into this list, so its order sets the button order. Labels read 1x,
 * 1.25x, 1.5x, 2x.
 */
private val SPEEDS = listOf(1f, 1.25f, 1.5f, 2f)

@Composable
private fun EvenOutControl(enabled: Boolean, onSelect: (Boolean) -> Unit) {
    Column(Modifier.padding(top = 20.dp)) {
        Text("Even out voices", color = Cv.colors.textMuted, style = Cv.type.secondary)
        Spacer(Modifier.height(8.dp))
        // Index 1 is "On", both for the shown selection and for the value sent back.
        SegmentedControl(listOf("Off", "On"), if (enabled) 1 else 0, { onSelect(it == 1) }, fillWidth = true)
        Spacer(Modifier.height(7.dp))
        Text("Lifts the quieter party. Raises background noise with it.", color = Cv.colors.textMuted, style = Cv.type.metadata)
    }
}

@Composable
private fun BoostControl(selectedDb: Int, onSelect: (Int) -> Unit) {
    Column(Modifier.padding(top = 20.dp)) {
        Text("Boost", color = Cv.colors.textMuted, style = Cv.type.secondary)
        Spacer(Modifier.height(8.dp))
        // A step of 0 is shown as "Off", and any other step N as "+N".
        val labels = PlaybackEngine.BOOST_STEPS.map { if (it == 0) "Off" else "+$it" }
        // A dB value not in BOOST_STEPS falls back to the first step's segment rather than passing
        // -1.
        SegmentedControl(labels, PlaybackEngine.BOOST_STEPS.indexOf(selectedDb).coerceAtLeast(0), { onSelect(PlaybackEngine.BOOST_STEPS[it]) }, fillWidth = true)
    }
}

@Composable
private fun SpeedControl(selected: Float, onSelect: (Float) -> Unit) {
    Column(Modifier.padding(start = 20.dp, top = 32.dp, end = 20.dp)) {
        Text("Speed", color = Cv.colors.textMuted, style = Cv.type.secondary)
        Spacer(Modifier.height(8.dp))
        // Whole speeds are shown without a decimal part, e.g. "1x" instead of "1.0x"
        val labels = SPEEDS.map { (if (it == it.toInt().toFloat()) it.toInt().toString() else it.toString()) + "x" }
        // A speed not in SPEEDS gives -1, which is raised to 0 so the first segment shows as
        // selected. The match is exact float equality.
        SegmentedControl(labels, SPEEDS.indexOfFirst { it == selected }.coerceAtLeast(0), { onSelect(SPEEDS[it]) }, fillWidth = true)
    }
}
