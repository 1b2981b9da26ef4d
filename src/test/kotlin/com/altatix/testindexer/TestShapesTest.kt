/*
 * Feeds short sources in each language to TestShapes.of through SyntaxTree and pins down which
 * declarations count as suites and tests. The tests also fix how owners chain, the 1-based line
 * spans, and reading order. found renders each entry as one string, so a failure shows the whole
 * list side by side.
 */
package com.altatix.testindexer

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxTree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TestShapesTest {

    // Each found entry as "KIND owner/.../name first-last".
    private fun found(language: Language, source: String): List<String> =
        TestShapes.of(language, SyntaxTree(source.trimIndent(), language))
            .map { "${it.kind} ${(it.owners + it.name).joinToString("/")} ${it.first}-${it.last}" }

    @Test
    fun java() {
        val source = """
            class FooTest {
                @Test void plain() {}
                @Test(expected = IOException.class) void throwsIt() {}
                @org.junit.jupiter.api.Test void qualified() {}
                void helper() {}
                static class Inner { @ParameterizedTest void each(int x) {} }
            }
        """
        val expected = listOf(
            "SUITE FooTest 1-7", "TEST FooTest/plain 2-2", "TEST FooTest/throwsIt 3-3",
            "TEST FooTest/qualified 4-4", "SUITE FooTest/Inner 6-6", "TEST FooTest/Inner/each 6-6",
        )
        // Annotations with arguments and fully qualified names both count, the unannotated helper
        // does not, and Inner is a suite because it holds a test.
        assertEquals(expected, found(Language.JAVA, source))
    }

    @Test
    fun kotlin() {
        val source = """
            class FooTest {
                @Test fun plain() {}
                @Test(expected = IOException::class) fun throws() {}
                @org.junit.Test fun `reads é`() {}
            }
            object Checks { @RepeatedTest(2) fun again() {} }
        """
        val expected = listOf(
            "SUITE FooTest 1-5", "TEST FooTest/plain 2-2", "TEST FooTest/throws 3-3", "TEST FooTest/reads é 4-4",
            "SUITE Checks 6-6", "TEST Checks/again 6-6",
        )
        // The backticks are stripped from the name, and é stays intact because SyntaxTree cuts
        // text by UTF-8 bytes; an object counts as a suite.
        assertEquals(expected, found(Language.KOTLIN, source))
    }

    @Test
    fun python() {
        val source = """
            class TestThing:
                def test_one(self):
                    pass

                @pytest.mark.slow
                def test_two(self):
                    pass

            def test_top():
                pass
        """
        val expected = listOf("SUITE TestThing 1-7", "TEST TestThing/test_one 2-3", "TEST TestThing/test_two 5-7", "TEST test_top 9-10")
        assertEquals(expected, found(Language.PYTHON, source))
    }

    @Test
    fun go() {
        val source = """
            package foo

            func TestOne(t *testing.T) {
            }
            func Test_x(t *testing.T) {}
            func BenchmarkOne(b *testing.B) {}
        """
        assertEquals(listOf("TEST TestOne 3-4", "TEST Test_x 5-5"), found(Language.GO, source))
    }

    @Test
    fun rust() {
        val source = """
            fn main() {}
            mod tests {
                #[test]
                // panics
                #[should_panic]
                fn one() {}
                #[tokio::test]
                fn scoped() {}
                fn helper() {}
            }
            mod other;
        """
        // The span of one starts at its first attribute and takes in the comment between
        // attributes; tokio::test counts, and main and the bodiless mod other are ignored.
        assertEquals(listOf("SUITE tests 2-10", "TEST tests/one 3-6", "TEST tests/scoped 7-8"), found(Language.RUST, source))
    }

    @Test
    fun javaScriptTypeScriptAndTsx() {
        val source = """
            describe('outer', () => {
              it('one\n', () => {});
              test.skip(`two`, () => {});
            });
            test("top", () => <div/>);
        """
        // The JavaScript escape in 'one\n' is decoded into a real newline in the name, and
        // template literals and test.skip are accepted.
        val expected = listOf("SUITE outer 1-4", "TEST outer/one\n 2-2", "TEST outer/two 3-3", "TEST top 5-5")
        assertEquals(expected, found(Language.JAVASCRIPT, source))
        assertEquals(expected, found(Language.TSX, source))
        // Plain TypeScript has no JSX, so the element is swapped for an expression of the same
        // length of lines.
        assertEquals(expected, found(Language.TYPESCRIPT, source.replace("<div/>", "0 as number")))
    }

    @Test
    fun googleTest() {
        val source = """
            TEST(Suite, One) {
              EXPECT_EQ(1, 1);
            }
            TEST_F(Fixture, Two) {}
            TEST(OnlyOne) {}
        """
        // TEST with a single argument is skipped; with two arguments, the first becomes the owner
        // and the second becomes the name.
        assertEquals(listOf("TEST Suite/One 1-3", "TEST Fixture/Two 4-4"), found(Language.CPP, source))
    }

    @Test
    fun suiteOnlyForGroupThatHoldsTestsAndOwnersAreTheChainOfGroups() {
        val source = """
            describe('a', () => {
              describe('empty', () => { helper(); });
              describe('b', () => { it('deep', () => {}); });
            });
        """
        // 'empty' holds no test, so it is not reported, while b nested inside a still chains both
        // owners.
        assertEquals(listOf("SUITE a 1-4", "SUITE a/b 3-3", "TEST a/b/deep 3-3"), found(Language.JAVASCRIPT, source))
        // A Rust module with no tests yields nothing at all.
        assertEquals(listOf<String>(), found(Language.RUST, "mod tests { fn helper() {} }"))
    }

    @Test
    fun readingOrderPutsSuiteAheadOfTestOnItsLine() {
        val source = """
            class B { @Test void b() {} }
            class A { @Test void a() {} }
        """
        // Order follows the source, not the names, and a suite comes before the test that shares
        // its line.
        assertEquals(listOf("SUITE B 1-1", "TEST B/b 1-1", "SUITE A 2-2", "TEST A/a 2-2"), found(Language.JAVA, source))
    }

    @Test
    fun formsEachGrammarLeavesOut() {
        // Testing is left out because the part after Test starts with a lowercase letter.
        assertEquals(listOf<String>(), found(Language.GO, "package p\nfunc Testing(t *testing.T) {}"))
        val js = """
            test.each([1])('each %s', () => {});
            test(`at ${'$'}{x}`, () => {});
            it('outer', () => { it('nested', () => {}); });
        """
        // test.each, a template with a substitution, and an it nested inside another it are all
        // left out; ${'$'} puts a literal dollar sign into the raw string.
        assertEquals(listOf("TEST outer 3-3"), found(Language.JAVASCRIPT, js))
        val kotlin = """
            @Test fun topLevel() {}
            class T { fun helper() { class Local { @Test fun no() {} } } }
        """
        // A top-level test function and a class declared inside a function body are both ignored.
        assertEquals(listOf<String>(), found(Language.KOTLIN, kotlin))
        val python = """
            def helper():
                class TestLocal:
                    def test_no(self): pass
        """
        // A test class defined inside a function is not found.
        assertEquals(listOf<String>(), found(Language.PYTHON, python))
    }
}
