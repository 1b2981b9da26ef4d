package com.altatix.testindexer

/**
 * Stored by name, so renaming a constant breaks reading existing rows.
 */
public enum class TestKind {
    // A single test.
    TEST,

    // Groups other tests.
    SUITE,
}
