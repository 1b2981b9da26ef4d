package com.altatix.testindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

public object TestShapes {
    /**
     * Whether this plane reads tests from [language] at all. `false` means there is no registered
     * grammar — not that the language has no tests.
     */
    public fun reads(language: Language): Boolean = grammarOf(language) != null

    /**
     * The tests a file *declares*, in reading order. Nested declarations carry their
     * [DeclaredTest.owners].
     */
    public fun of(language: Language, tree: SyntaxTree): List<DeclaredTest> {
        // Languages without a grammar yield an empty list rather than an error.
        val grammar = grammarOf(language) ?: return emptyList()
        val found = mutableListOf<DeclaredTest>()
        // Each entry carries the owner chain its children must inherit.
        val stack = ArrayDeque<Step>()
        stack += Step.Enter(tree.root, emptyList())
        while (stack.isNotEmpty()) {
            when (val step = stack.removeLast()) {
                is Step.Leave -> {
                    // A suite is recorded only if something was found inside it.
                    if (found.size > step.before) {
                        found += DeclaredTest(TestKind.SUITE, step.name, step.owners, step.node.startLine, step.node.endLine)
                    }
                }
                is Step.Enter -> {
                    val node = step.node
                    val test = grammar.test(node, tree, step.owners)
                    if (test != null) {
                        found += test
                        // A test's subtree is not searched, so nothing nested inside a test is
                        // ever reported.
                        continue
                    }
                    val group = grammar.group(node, tree)
                    // A closed node that is not a group is skipped with all its descendants.
                    if (group == null && grammar.closed(node)) continue
                    val inner = if (group != null) step.owners + group else step.owners
                    // Pushed below the children so it pops only after the whole subtree is walked;
                    // before holds the count of tests found so far, letting Leave tell whether the
                    // group gained any.
                    if (group != null) stack.addLast(Step.Leave(node, group, step.owners, found.size))
                    // Children are pushed last-to-first so the first child pops first, keeping
                    // discovery in reading order.
                    for (index in node.children.indices.reversed()) {
                        stack.addLast(Step.Enter(node.children[index], inner))
                    }
                }
            }
        }
        // Sorting restores reading order, since suites are appended after their contents; a suite
        // and its first member can share a start line, so the suite sorts first there.
        return found.sortedWith(compareBy<DeclaredTest> { it.first }.thenBy { it.kind != TestKind.SUITE })
    }

    private fun grammarOf(language: Language): TestGrammar? = when (language) {
        Language.KOTLIN, Language.JAVA -> JvmTestGrammar
        Language.PYTHON -> PythonTestGrammar
        Language.GO -> GoTestGrammar
        Language.RUST -> RustTestGrammar
        Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX -> JavaScriptTestGrammar
        Language.C, Language.CPP -> GoogleTestGrammar
        else -> null
    }

    private sealed interface Step {
        class Enter(val node: SyntaxNode, val owners: List<String>) : Step
        class Leave(val node: SyntaxNode, val name: String, val owners: List<String>, val before: Int) : Step
    }
}
