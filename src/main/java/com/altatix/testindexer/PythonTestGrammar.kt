package com.altatix.testindexer

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * [TestGrammar] for Python tests.
 *
 * Tests are functions whose name starts with `test`; groups are classes.
 */
object PythonTestGrammar : TestGrammar {

    override fun group(node: SyntaxNode, tree: SyntaxTree): String? =
        if (node.kind == "class_definition") node.field("name")?.let(tree::text) else null

    override fun test(node: SyntaxNode, tree: SyntaxTree, owners: List<String>): DeclaredTest? {
        if (node.kind != "function_definition") return null
        val name = node.field("name")?.let(tree::text) ?: return null
        // Matches `test_x` and also `testing_helper`, since only the prefix is checked.
        if (!name.startsWith("test")) return null

        // Decorators belong to the definition, so lines run from the first one.
        val decorated = node.parent?.takeIf { it.kind == "decorated_definition" } ?: node

        return DeclaredTest(
            kind = TestKind.TEST,
            name = name,
            owners = owners,
            first = decorated.startLine,
            last = node.endLine,
        )
    }

    /**
     * Nested classes inside a function or lambda are not groups, and functions defined in them are
     * not tests of the outer class.
     */
    override fun closed(node: SyntaxNode): Boolean =
        node.kind == "function_definition" || node.kind == "lambda"
}
