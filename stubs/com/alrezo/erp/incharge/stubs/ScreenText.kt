// Reads what a window shows, for the start and the tests: the texts (or hints of empty fields) of
// its Views, in order, and the texts of the Compose shell through its semantics tree.
package com.alrezo.erp.incharge.stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

object ScreenText {
    fun of(activity: Activity): List<String> = views(activity.window.decorView).flatMap { view ->
        when {
            view is RootForTest -> compose(view)
            view is EditText && view.text.isEmpty() -> listOfNotNull(view.hint?.toString())
            view is TextView && view.isShown -> listOf(view.text.toString())
            else -> emptyList()
        }
    }.filter { it.isNotBlank() }

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(root: RootForTest): List<SemanticsNode> {
        root.measureAndLayoutForTest()
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun compose(root: RootForTest) = nodes(root).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }
}
