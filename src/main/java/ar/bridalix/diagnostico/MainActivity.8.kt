package ar.bridalix.diagnostico

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    // Rounded card that stacks its content vertically.
    @Composable
    private fun Box2(content: @Composable ColumnScope.() -> Unit) {
        // clip comes before background so the Card colour is cut to the rounded corners, and
        // padding comes after it so the 14 dp inset sits inside the coloured area.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }

    // Labelled text field; a single line when lines == 1, otherwise at least `lines` lines tall.
    @Composable
    private fun Field(v: String, on: (String) -> Unit, label: String, lines: Int = 1) {
        // Lines should be at least 1, since it is passed as minLines; any value above 1 also turns
        // off single-line mode.
        OutlinedTextField(
            value = v, onValueChange = on, modifier = Modifier.fillMaxWidth(),
            label = { Text(label) }, singleLine = lines == 1, minLines = lines,
        )
    }

    // Radio button row; the whole row is clickable.
    @Composable
    private fun Choice(selected: Boolean, label: String, on: () -> Unit) {
        // Clickable is placed after clip so the ripple keeps the rounded shape, and before padding
        // so the padded edges also react to taps.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = on).padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button gets the same handler so tapping the button itself selects the option
            // too.
            RadioButton(selected = selected, onClick = on)
            Text(label, color = TextC)
        }
    }
}
