package com.altatix.testindexer

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * [TestGrammar] for annotated tests in Java and Kotlin.
 *
 * A test is a function or method with a `@Test`-family annotation declared
 * inside at least one group, that is a class or object.
 */
object JvmTestGrammar : TestGrammar {

    private val ANNOTATIONS = setOf(
        "Test", "ParameterizedTest", "RepeatedTest", "TestFactory", "TestTemplate",
    )

    override fun group(node: SyntaxNode, tree: SyntaxTree): String? {
        if (node.kind != "class_declaration" && node.kind != "object_declaration") return null
        // Tries the `name` field first, then a `type_identifier` child as the fallback.
        val name = node.field("name") ?: node.child("type_identifier")
        return name?.let(tree::text)
    }

    override fun test(node: SyntaxNode, tree: SyntaxTree, owners: List<String>): DeclaredTest? {
        // Top-level annotated functions have no enclosing class or object and are never tests.
        if (owners.isEmpty()) return null
        if (node.kind !in setOf("function_declaration", "method_declaration")) return null

        // Annotations are looked for only under a `modifiers` child; without one the node is never
        // a test.
        val annotated = node.child("modifiers")?.children.orEmpty().any { annotation ->
            annotationName(annotation, tree) in ANNOTATIONS
        }
        if (!annotated) return null

        val name = node.field("name")
            ?: node.child("simple_identifier")

        return DeclaredTest(
            kind = TestKind.TEST,
            name = name?.let(tree::text)?.removeSurrounding("`") ?: return null,
            owners = owners,
            first = node.startLine,
            last = node.endLine,
        )
    }

    /**
     * A class declared inside a function, constructor or lambda is not a group.
     */
    override fun closed(node: SyntaxNode): Boolean = node.kind in setOf(
        "function_declaration", "method_declaration", "constructor_declaration", "lambda_literal",
    )

    /**
     * `@Test`, `@org.junit.jupiter.api.Test`, and `@Test(timeout = 1000)` all
     * name the same annotation; only the type identifier says which.
     */
    private fun annotationName(annotation: SyntaxNode, tree: SyntaxTree): String? = when (annotation.kind) {
        "marker_annotation" -> annotation.field("name")?.let { tree.text(it.field("name") ?: it) }
        // Kotlin: the annotation's own user_type, or its constructor_invocation's; never its arguments.
        "annotation" -> (annotation.child("constructor_invocation") ?: annotation).child("user_type")?.children.orEmpty()
            .lastOrNull { it.kind == "type_identifier" }
            ?.let(tree::text)
            ?: annotation.field("name")?.let { tree.text(it.field("name") ?: it) }
        else -> null
    }
}
