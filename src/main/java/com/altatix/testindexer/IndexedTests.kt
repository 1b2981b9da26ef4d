/*
 * Pairs a hash and an optional package name with a list of tests.
 */
package com.altatix.testindexer

data class IndexedTests(val hash: String, val pkg: String?, val tests: List<DeclaredTest>)
