/*
 * Recognises Go test functions in a parsed tree. A candidate must be a function declaration with a
 * matching name and a parameter list that mentions testing.T. Groups are never reported.
 */
package com.altatix.testindexer

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

object GoTestGrammar : TestGrammar {
    /**
     * Used with matches, so the whole name must fit: Test and TestAdd pass, Testadd fails.
     */
    private val NAME = Regex("Test(?:[^a-z].*)?")

    override fun group(node: SyntaxNode, tree: SyntaxTree): String? = null

    override fun test(node: SyntaxNode, tree: SyntaxTree, owners: List<String>): DeclaredTest? {
        if (node.kind != "function_declaration") return null
        val name = node.field("name")?.let(tree::text)?.takeIf(NAME::matches) ?: return null
        val params = node.field("parameters") ?: return null
        // Requires exact text, so an aliased import such as t.T is rejected.
        val takesT = params.walk().any { it.kind == "qualified_type" && tree.text(it) == "testing.T" }
        if (!takesT) return null
        return DeclaredTest(TestKind.TEST, name, owners, node.startLine, node.endLine)
    }

    /**
     * Treats functions, methods and function literals as closed.
     */
    override fun closed(node: SyntaxNode): Boolean =
        node.kind in setOf("function_declaration", "method_declaration", "func_literal")
}
