/*
 * Recognises GoogleTest macro invocations, which the parser sees as C++ function definitions. The
 * macro name comes from the inner declarator. Its first argument joins the owners and its second
 * becomes the test name.
 */
package com.altatix.testindexer

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

object GoogleTestGrammar : TestGrammar {
    private val MACROS = setOf("TEST", "TEST_F", "TEST_P", "TYPED_TEST", "TYPED_TEST_P")

    override fun group(node: SyntaxNode, tree: SyntaxTree): String? = null

    override fun test(node: SyntaxNode, tree: SyntaxTree, owners: List<String>): DeclaredTest? {
        if (node.kind != "function_definition") return null
        val declarator = node.field("declarator")?.takeIf { it.kind == "function_declarator" } ?: return null
        val macro = declarator.field("declarator")?.let(tree::text)
        // A missing declarator gives null, which is not in the set, so it returns here too.
        if (macro !in MACROS) return null
        // The macro arguments are the suite name followed by the test name.
        val names = declarator.field("parameters")?.children.orEmpty()
            .filter { it.kind == "parameter_declaration" }
            .map { tree.text(it).trim() }
        // For TEST(MathSuite, Adds), names is [MathSuite, Adds]. Any other argument count or a
        // blank argument is rejected.
        if (names.size != 2 || names.any { it.isEmpty() }) return null
        return DeclaredTest(TestKind.TEST, names[1], owners + names[0], node.startLine, node.endLine)
    }

    /**
     * Treats function definitions and lambdas as closed.
     */
    override fun closed(node: SyntaxNode): Boolean =
        node.kind in setOf("function_definition", "lambda_expression")
}
