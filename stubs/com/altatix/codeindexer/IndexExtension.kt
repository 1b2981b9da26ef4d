// Stand-in for the maker's code indexer (not to be had): the extension API that it loads and calls.
package com.altatix.codeindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

public interface IndexExtension {
    // The tables the extension writes, created by the indexer.
    public val tables: List<Table>
    public val version: Int
    public fun pass(): IndexPass
}

public interface IndexPass {
    public fun read(path: String, language: Language, tree: SyntaxTree)
    public fun write(transaction: JdbcTransaction, files: IndexFiles)
}

// The files of one run: [replacedIds] are the files indexed again, whose old rows go.
public class IndexFiles(public val replacedIds: Collection<Int>, private val ids: Map<String, Int>) {
    public fun id(path: String): Int? = ids[path]
}
