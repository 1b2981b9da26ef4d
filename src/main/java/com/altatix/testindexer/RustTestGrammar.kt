/*
 * Recognises Rust tests for the language-independent scan. A `mod` item with a body names a group,
 * and a function item counts as a test when any attribute item directly above it names one of the
 * test attributes. The test's range starts at the earliest of those attribute lines. Function,
 * impl, trait and closure nodes stop the scan.
 */
package com.altatix.testindexer

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

internal object RustTestGrammar : TestGrammar {

    /**
     * These are compared with the last path segment only, so `#[tokio::test]` matches "test".
     */
    private val ATTRIBUTES = setOf("test", "rstest", "test_case")

    override fun group(node: SyntaxNode, tree: SyntaxTree): String? {
        // A `mod name;` without a body declares its module in another file, so only inline modules
        // open a group.
        if (node.kind != "mod_item" || node.field("body") == null) return null
        return tree.text(node.field("name") ?: return null)
    }

    override fun test(node: SyntaxNode, tree: SyntaxTree, owners: List<String>): DeclaredTest? {
        if (node.kind != "function_item") return null
        val attributes = attributesOf(node)
        // One matching attribute is enough. Others in the same run, such as `#[ignore]`, still
        // widen the range.
        if (attributes.none { attributeName(it, tree) in ATTRIBUTES }) return null
        val name = node.field("name")?.let(tree::text) ?: return null
        return DeclaredTest(TestKind.TEST, name, owners, attributes.minOf { it.startLine }, node.endLine)
    }

    override fun closed(node: SyntaxNode): Boolean =
        node.kind in setOf("function_item", "impl_item", "trait_item", "closure_expression")

    // The attribute items right above a function, skipping comments, nearest first.
    private fun attributesOf(function: SyntaxNode): List<SyntaxNode> {
        val siblings = function.parent?.children ?: return emptyList()
        val collected = mutableListOf<SyntaxNode>()
        var index = siblings.indexOf(function) - 1
        while (index >= 0) {
            val sibling = siblings[index]
            when {
                // Comments between attributes are passed over without ending the run.
                sibling.isComment -> Unit
                sibling.kind == "attribute_item" -> collected.add(sibling)
                else -> break
            }
            index--
        }
        return collected
    }

    // The name of `#[<name>]`. A scoped path such as `#[my_crate::test]` reads as its last segment.
    private fun attributeName(attribute: SyntaxNode, tree: SyntaxTree): String? {
        val content = attribute.child("attribute") ?: return null
        // The path is the first non-comment child, and any arguments follow it.
        val path = content.children.firstOrNull { !it.isComment } ?: return null
        return when (path.kind) {
            "identifier" -> tree.text(path)
            "scoped_identifier" -> path.field("name")?.let(tree::text)
            else -> null
        }
    }
}
