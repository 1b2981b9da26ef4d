/*
 * Plugs test indexing into the code indexer with one table and a version. Each pass gathers tests
 * per path during `read` calls and then stores all of them in one `write`.
 */
package com.altatix.testindexer

import com.altatix.codeindexer.IndexExtension
import com.altatix.codeindexer.IndexFiles
import com.altatix.codeindexer.IndexPass
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import java.util.concurrent.ConcurrentHashMap

/**
 * Indexes the tests that each file declares.
 */
public object TestIndexer : IndexExtension {

    override val tables: List<Table> = listOf(DeclaredTestsTable)

    override val version: Int = 1

    override fun pass(): IndexPass = Pass()

    private class Pass : IndexPass {

        // `merge` on a ConcurrentHashMap updates each path's entry atomically.
        private val read = ConcurrentHashMap<String, List<DeclaredTest>>()

        override fun read(path: String, language: Language, tree: SyntaxTree) {
            if (!TestShapes.reads(language)) return
            val tests = TestShapes.of(language, tree)
            // Paths with no tests add no entry. A second read of the same path appends to its list
            // instead of replacing it.
            if (tests.isNotEmpty()) read.merge(path, tests, List<DeclaredTest>::plus)
        }

        override fun write(transaction: JdbcTransaction, files: IndexFiles) {
            TestIndexRepository.replace(transaction, files.replacedIds, read, files::id)
        }
    }
}
