/*
 * Reads and rewrites the declared tests of indexed files in `DeclaredTestsTable`. Reading finds a
 * non-skipped file by path, loads its rows and splits each owner chain back out of one
 * separator-joined column. Writing runs inside the caller's transaction: it deletes the rows of
 * every replaced file id first, then inserts the tests of each path that resolves to an id.
 */
package com.altatix.testindexer

import com.altatix.codeindexer.FilesTable
import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.insertAll
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/** Stores and reads the tests declared in indexed files. */
public class TestIndexRepository(private val db: SqliteDatabase) {

    /** The tests declared in [path] with the file's hash and package, or null when the file is not indexed or was skipped. */
    public fun of(path: String): IndexedTests? = db.read {
        // A file that is marked skipped gives null, the same as a file that is not indexed.
        val file = FilesTable
            .select(FilesTable.id, FilesTable.hash, FilesTable.pkg)
            .where { (FilesTable.path eq path) and FilesTable.skipped.isNull() }
            .singleOrNull() ?: return@read null
        val tests = DeclaredTestsTable.selectAll()
            .where { DeclaredTestsTable.fileId eq file[FilesTable.id] }
            .map {
                DeclaredTest(
                    kind = TestKind.valueOf(it[DeclaredTestsTable.kind]),
                    name = it[DeclaredTestsTable.name],
                    owners = it[DeclaredTestsTable.owners].split(OWNER_SEPARATOR).filter(String::isNotEmpty),
                    first = it[DeclaredTestsTable.first],
                    last = it[DeclaredTestsTable.last],
                )
            }
        IndexedTests(
            file[FilesTable.hash],
            file[FilesTable.pkg],
            // By first line, with a suite ahead of a test that starts on the same line.
            tests.sortedWith(compareBy<DeclaredTest>({ it.first }, { it.kind != TestKind.SUITE })),
        )
    }

    public companion object {

        // Joins an owner chain into one column.
        internal const val OWNER_SEPARATOR = "\u001F"

        /**
         * Replaced ids are cleared even when `tests` has no entry for them, so a file that no
         * longer declares tests ends with no rows.
         */
        public fun replace(
            transaction: JdbcTransaction,
            replaced: Collection<Int>,
            tests: Map<String, List<DeclaredTest>>,
            fileId: (String) -> Int?,
        ) {
            // `distinct` drops repeated ids, and chunks of 500 keep each IN list to at most 500
            // values.
            replaced.distinct().chunked(500).forEach { chunk ->
                DeclaredTestsTable.deleteWhere { DeclaredTestsTable.fileId inList chunk }
            }
            // Sorting by path gives a fixed insert order whatever the map's order. Paths for which
            // `fileId` returns null are dropped.
            val rows = tests.entries.sortedBy { it.key }
                .flatMap { (path, declared) -> fileId(path)?.let { id -> declared.map { id to it } } ?: emptyList() }
            val columns = listOf(
                DeclaredTestsTable.fileId,
                DeclaredTestsTable.kind,
                DeclaredTestsTable.name,
                DeclaredTestsTable.owners,
                DeclaredTestsTable.first,
                DeclaredTestsTable.last,
            )
            // Each pair becomes one row whose values follow the order of `columns`.
            transaction.insertAll(DeclaredTestsTable, columns, rows) { (id, test) ->
                arrayOf(id, test.kind.name, test.name, test.owners.joinToString(OWNER_SEPARATOR), test.first, test.last)
            }
        }
    }
}
