package app.history

import android.view.View
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import testing.find

// Compose content read and tapped through its semantics, as a screen reader does.

private fun View.nodes(): List<SemanticsNode> =
    (find { it is RootForTest } as RootForTest?)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()

private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

/** Every text of the Compose content under this view. */
fun View.composeTexts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

/** Taps the clickable Compose node that reads the text. */
fun View.composeClick(text: String) =
    nodes().first { it.text() == text && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()

/** Taps the first switch of the Compose content under this view. */
fun View.composeToggle() =
    nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()

