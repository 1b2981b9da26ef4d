package com.altatix.testindexer

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * [TestGrammar] for JavaScript test calls.
 *
 * Tests are `test(...)` / `it(...)` calls; groups are `describe(...)` /
 * `suite(...)` / `context(...)` calls.
 */
object JavaScriptTestGrammar : TestGrammar {

    /**
     * Bare callees that mark a test; a modifier such as `.skip` still counts through callee.
     */
    private val TESTS = setOf("test", "it")
    private val GROUPS = setOf("describe", "suite", "context")
    /**
     * Only these properties are stripped, so `test.each` or `describe.each` resolves to no callee
     * and is not indexed.
     */
    private val MODIFIERS = setOf("only", "skip", "todo", "concurrent", "sequential", "fails", "failing")

    override fun group(node: SyntaxNode, tree: SyntaxTree): String? {
        if (callee(node, tree) !in GROUPS) return null
        return nameOf(node, tree)
    }

    override fun test(node: SyntaxNode, tree: SyntaxTree, owners: List<String>): DeclaredTest? {
        if (callee(node, tree) !in TESTS) return null
        val name = nameOf(node, tree) ?: return null

        return DeclaredTest(
            kind = TestKind.TEST,
            name = name,
            owners = owners,
            first = node.startLine,
            last = node.endLine,
        )
    }

    /**
     * Nothing closes a scope here, so a `test` nested inside another `test` callback still gets
     * indexed with the outer owners.
     */
    override fun closed(node: SyntaxNode) = false

    /**
     * The name a call targets, with any known modifier stripped: `test`,
     * `test.skip` and `it.only` give `test`, `test` and `it` - but `cy.visit`,
     * `foo().test` and `view.test` give nothing.
     */
    private fun callee(node: SyntaxNode, tree: SyntaxTree): String? {
        if (node.kind != "call_expression") return null
        val function = node.field("function") ?: return null

        return when (function.kind) {
            "identifier" -> tree.text(function)
            "member_expression" -> {
                // The object must be a bare identifier; `foo().test` or `a.b.skip` give no callee.
                val target = function.field("object")?.takeIf { it.kind == "identifier" } ?: return null
                val property = function.field("property")?.let(tree::text)
                if (property in MODIFIERS) tree.text(target) else null
            }
            else -> null
        }
    }

    private fun nameOf(call: SyntaxNode, tree: SyntaxTree): String? {
        val arguments = call.field("arguments") ?: return null
        val first = arguments.children.firstOrNull { it.isNamed && !it.isComment } ?: return null

        return when (first.kind) {
            "string" -> decode(first, tree)
            "template_string" -> {
                // Interpolation is resolved at runtime, so there is no stable name.
                if (first.children.any { it.kind == "template_substitution" }) null
                else decode(first, tree)
            }
            else -> null // a variable, a concatenation, a function call
        }
    }

    /**
     * Joins fragments and decoded escapes, so `'a\nb'` gives "a", newline, "b".
     */
    private fun decode(literal: SyntaxNode, tree: SyntaxTree): String =
        literal.children.joinToString("") { part ->
            when (part.kind) {
                "string_fragment" -> tree.text(part)
                "escape_sequence" -> unescape(tree.text(part))
                else -> "" // quotes and ${...}, which this branch never sees
            }
        }

    private fun unescape(escape: String): String = when (escape) {
        "\\n" -> "\n"
        "\\t" -> "\t"
        "\\r" -> "\r"
        "\\0" -> "\u0000"
        else -> when {
            escape.startsWith("\\u{") ->
                escape.removePrefix("\\u{").removeSuffix("}").toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: escape
            escape.startsWith("\\u") && escape.length == 6 ->
                escape.drop(2).toIntOrNull(16)?.toChar()?.toString() ?: escape
            // `\x41` needs exactly two hex digits, so the length is 4.
            escape.startsWith("\\x") && escape.length == 4 ->
                escape.drop(2).toIntOrNull(16)?.toChar()?.toString() ?: escape
            else -> escape.drop(1) // \' \" \\ and anything unrecognized
        }
    }
}
