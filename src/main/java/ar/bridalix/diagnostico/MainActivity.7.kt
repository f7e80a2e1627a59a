package ar.bridalix.diagnostico

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    // Setup card: title row, model chips and the settings of the selected guide.
    @Composable
    private fun SetupCard(open: MutableState<Boolean>, model: MutableState<String>) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Panel),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title all the free width and pushes the close button to
                    // the end.
                    Text(
                        stringResource(R.string.setup_title),
                        color = TextC,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // This only clears open; model is left as it is, so reopening the card shows
                    // the same guide.
                    TextButton(onClick = { open.value = false }) { Text("✕") }
                }
                Text(
                    stringResource(R.string.setup_text),
                    color = Muted,
                    fontSize = 13.sp,
                )

                // one chip per guide; selecting a chip switches the model
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip shows as selected whenever its guide.model equals model.value, so the
                    // highlight always follows the shared model state.
                    Setup.guides.forEach { guide ->
                        FilterChip(
                            selected = model.value == guide.model,
                            onClick = { model.value = guide.model },
                            label = { Text(Setup.label(guide)) },
                        )
                    }
                }

                // The guide is looked up from model.value on every recomposition, so tapping a
                // chip swaps the items and the note below without any other state.
                val g = Setup.forModel(model.value)
                // Modifier order matters here: clip comes before background so the Bg fill gets
                // rounded corners, and padding comes after background so the fill covers the
                // padded area.
                g.items.forEach { item ->
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Bg)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Text(item.where, color = Muted, fontSize = 12.sp)
                        Text(
                            Setup.value(item),
                            color = Green,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                        )
                    }
                }

                val note = Setup.note(g)
                // A blank note is skipped rather than drawn as an empty Text, which would still
                // add a 10dp gap from the Column's spacedBy.
                if (note.isNotBlank()) {
                    Text(
                        note,
                        color = Muted,
                        fontSize = 13.sp,
                    )
                }

                Text(
                    stringResource(R.string.setup_keep),
                    color = Muted,
                    fontSize = 13.sp,
                )
            }
        }
    }

}
