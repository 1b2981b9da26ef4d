package com.altatix.testindexer

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

// The part of a test notion that depends on the language.
internal interface TestGrammar {

    // The name of a nested group of tests, or null when the node is not one.
    fun group(node: SyntaxNode, tree: SyntaxTree): String?

    // A declared test, or null when the node is not one. `owners` is the group chain currently open.
    fun test(node: SyntaxNode, tree: SyntaxTree, owners: List<String>): DeclaredTest?

    // Whether a node stops the scan for tests.
    fun closed(node: SyntaxNode): Boolean
}
