package ar.bridalix.diagnostico

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    private val msgs = mutableListOf<String>()
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var session: Session
    private lateinit var categories: List<Category>

    /**
     * Every string resource in this activity, including those read through stringResource,
     * resolves against this wrapped context, so it follows the app's chosen language instead of
     * the system locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    @Composable
    private fun Header(status: MidiStatus) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Image(
                painter = painterResource(R.drawable.diag_logo),
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)),
            )
            Column(Modifier.weight(1f)) {
                Text("Diagnostic VS", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Green)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).clip(CircleShape).background(if (status.connected) Green else Amber))
                    Spacer(Modifier.width(6.dp))
                    // The device name is shown only while connected. Otherwise a localized no-MIDI
                    // message is shown.
                    Text(
                        if (status.connected) "MIDI: ${status.device}" else stringResource(R.string.no_midi),
                        fontSize = 13.sp, color = Muted,
                    )
                }
            }
        }
    }

    @Composable
    private fun SetupCard(startOpen: Boolean, initial: String) {
        // startOpen is read only on first composition; a later change from the caller won't reopen
        // or close the card.
        var open by remember { mutableStateOf(startOpen) }
        // Re-derived whenever the initial model changes
        var model by remember(initial) { mutableStateOf(Setup.forModel(initial).model) }

        if (!open) {
            OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.setup_mic))
            }
            // The model state is remembered before this early return, so a chosen model survives
            // closing and reopening the card.
            return
        }

        Box2 {
            FieldLabel(stringResource(R.string.model_label))
            ChipRow(Model.VS20, model) { model = it }

            // This `when` is used as a value with no else branch, so a new Model case won't
            // compile until it gets its own detail text.
            val detail = when (model) {
                Model.VS10 -> stringResource(R.string.vs10_detail)
                Model.SENZE -> stringResource(R.string.senze_detail)
                Model.VS20 -> stringResource(R.string.vs20_detail)
            }
            InfoBox { detail }

            PrimaryButton(stringResource(R.string.close), onClick = {
                open = false
            })
        }
    }
}
