// Stand-in for the maker's code indexer (not to be had): one short run that does its part. It indexes
// a folder into a SQLite database with TestIndexer, then prints what TestIndexRepository reads back.
package com.altatix.codeindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree
import com.altatix.sqlite.SqliteDatabase
import com.altatix.testindexer.TestIndexRepository
import com.altatix.testindexer.TestIndexer
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert
import java.io.File
import java.security.MessageDigest

private val LANGUAGES = mapOf(
    "java" to Language.JAVA, "kt" to Language.KOTLIN, "py" to Language.PYTHON, "go" to Language.GO,
    "rs" to Language.RUST, "js" to Language.JAVASCRIPT, "ts" to Language.TYPESCRIPT, "tsx" to Language.TSX,
    "c" to Language.C, "h" to Language.C,
    "cc" to Language.CPP, "cpp" to Language.CPP, "cxx" to Language.CPP, "hpp" to Language.CPP,
)

// The declarations that name a Java, Kotlin or Go file's package.
private val PACKAGES = setOf("package_declaration", "package_header", "package_clause")

/** Indexes the files under [folder] with [extension] and returns their paths, relative to the folder, in order. */
public fun index(database: SqliteDatabase, folder: File, extension: IndexExtension = TestIndexer): List<String> {
    database.write { SchemaUtils.create(FilesTable, *extension.tables.toTypedArray()) }
    val pass = extension.pass()
    val files = folder.walk().filter(File::isFile).map { it.relativeTo(folder).invariantSeparatorsPath to it }
        .sortedBy { it.first }.toList()
    database.write {
        val before = FilesTable.selectAll().associate { it[FilesTable.path] to it[FilesTable.id] }
        for ((path, file) in files) {
            val bytes = file.readBytes()
            val language = LANGUAGES[file.extension]
            val tree = language?.let { SyntaxTree(String(bytes, Charsets.UTF_8), it) }
            if (tree != null) pass.read(path, language, tree)
            FilesTable.upsert(FilesTable.path) {
                it[FilesTable.path] = path
                it[hash] = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
                it[pkg] = tree?.root?.children?.firstOrNull { node -> node.kind in PACKAGES }
                    ?.children?.lastOrNull { node -> node.isNamed }?.let(tree::text)
                it[skipped] = if (tree == null) "no language" else null
            }
        }
        val ids = FilesTable.selectAll().associate { it[FilesTable.path] to it[FilesTable.id] }
        pass.write(this, IndexFiles(files.mapNotNull { before[it.first] }, ids))
    }
    return files.map { it.first }
}

/** Arguments: a SQLite database file and a folder. */
public fun main(args: Array<String>) {
    val database = SqliteDatabase(args[0])
    val repository = TestIndexRepository(database)
    for (path in index(database, File(args[1]))) {
        val indexed = repository.of(path)
        if (indexed == null) {
            println("$path: not indexed")
            continue
        }
        println("$path ${indexed.hash} ${indexed.pkg ?: "-"}")
        indexed.tests.forEach { println("  ${it.kind} ${(it.owners + it.name).joinToString(" > ")} lines ${it.first}-${it.last}") }
    }
}
