/*
 * Checks that index writes every file under a temporary folder into SQLite, and that
 * TestIndexRepository.of reads back each file's hash, package and declared tests. Each test first
 * lays out sample files, then runs index, then compares what the repository returns. The database
 * and repository are lazy because JUnit sets dir only after the instance is built, so an eager
 * initializer reading dir would throw.
 */
package com.altatix.testindexer

import com.altatix.codeindexer.index
import com.altatix.sqlite.SqliteDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.MessageDigest

class TestIndexRepositoryTest {

    @TempDir
    lateinit var dir: File

    /**
     * A getter, not a stored value, so each use calls mkdirs and the folder exists before the
     * first write.
     */
    private val folder get() = File(dir, "src").apply { mkdirs() }
    private val database by lazy { SqliteDatabase(File(dir, "index.db").path) }
    private val repository by lazy { TestIndexRepository(database) }

    private fun write(path: String, text: String) = File(folder, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent())

    /**
     * Lowercase hex with two digits per byte, the same form index stores, so the hashes compare as
     * equal strings.
     */
    private fun sha256(path: String) =
        MessageDigest.getInstance("SHA-256").digest(File(folder, path).readBytes()).joinToString("") { "%02x".format(it) }

    private fun sampleFolder() {
        write("b/FooTest.kt", """
            package x.y
            class FooTest {
                class Inner { @Test fun inner() {} }
                @Test fun outer() {}
            }
        """)
        write("a_test.go", "package foo\nfunc TestOne(t *testing.T) {}")
        write("helper.py", "def helper():\n    pass")
        write("notes.txt", "no tests here")
    }

    @Test
    fun indexesEachFileAndReadsItBack() {
        sampleFolder()
        // Paths come back relative and sorted, with forward slashes, and notes.txt is listed even
        // though no grammar reads it.
        assertEquals(listOf("a_test.go", "b/FooTest.kt", "helper.py", "notes.txt"), index(database, folder))

        val expected = listOf(
            DeclaredTest(TestKind.SUITE, "FooTest", listOf(), 2, 5),
            DeclaredTest(TestKind.SUITE, "Inner", listOf("FooTest"), 3, 3),
            DeclaredTest(TestKind.TEST, "inner", listOf("FooTest", "Inner"), 3, 3),
            DeclaredTest(TestKind.TEST, "outer", listOf("FooTest"), 4, 4),
        )
        assertEquals(IndexedTests(sha256("b/FooTest.kt"), "x.y", expected), repository.of("b/FooTest.kt"))
        val go = listOf(DeclaredTest(TestKind.TEST, "TestOne", listOf(), 2, 2))
        assertEquals(IndexedTests(sha256("a_test.go"), "foo", go), repository.of("a_test.go"))
        // Python is parsed, but the helper is not a test and there is no package clause, so the
        // result has a null package and no tests.
        assertEquals(IndexedTests(sha256("helper.py"), null, listOf()), repository.of("helper.py"))
        // A file with no language gets a row but reads back as null, the same as a path never
        // indexed.
        assertNull(repository.of("notes.txt"))
        assertNull(repository.of("missing.kt"))
    }

    @Test
    fun secondRunReplacesTheOldRows() {
        sampleFolder()
        index(database, folder)
        // The Go file now declares no Test function, so the second run must drop its old test rows
        // rather than add to them.
        write("a_test.go", "package foo\nfunc helper() {}")
        index(database, folder)

        assertEquals(listOf<DeclaredTest>(), repository.of("a_test.go")?.tests)
        // The unchanged Kotlin file still has exactly its four entries, not eight from the two
        // runs.
        assertEquals(4, repository.of("b/FooTest.kt")?.tests?.size)
    }
}
