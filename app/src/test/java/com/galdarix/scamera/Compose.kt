/*
 * Finds the Compose root inside an activity's view tree and flattens its unmerged semantics tree,
 * so Java tests can find nodes by test tag and invoke their click or set-text actions without a
 * Compose test rule. Each lookup first waits for the root, and for the tag, before reading nodes.
 */
package com.galdarix.scamera

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/** Drives a Compose screen through its semantics tree, by test tag. */
object Compose {
    /**
     * Depth-first search from the given view; returns the first view that is a ViewRootForTest, or
     * null if none is found.
     */
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    @JvmStatic
    fun nodes(activity: Activity): List<SemanticsNode> {
        AppTest.waitFor("compose") { root(activity.window.decorView) != null }
        val out = mutableListOf<SemanticsNode>()
        // Pre-order walk: each node is added before its children.
        fun walk(node: SemanticsNode) { out += node; node.children.forEach { walk(it) } }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun tag(activity: Activity, tag: String): SemanticsNode {
        AppTest.waitFor(tag) { nodes(activity).any { it.config.getOrNull(SemanticsProperties.TestTag) == tag } }
        return nodes(activity).first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    }

    @JvmStatic
    fun click(activity: Activity, tag: String) {
        // Throws if the node has no OnClick action or its action is null.
        tag(activity, tag).config[SemanticsActions.OnClick].action!!.invoke()
        AppTest.waitFor("idle") { true }
    }

    @JvmStatic
    fun type(activity: Activity, tag: String, text: String) {
        tag(activity, tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        AppTest.waitFor("idle") { true }
    }

    @JvmStatic
    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }
}
