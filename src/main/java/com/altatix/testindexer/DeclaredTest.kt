/*
 * Holds one detected test: its kind, name, enclosing owners and start and end lines.
 */
package com.altatix.testindexer

data class DeclaredTest(
    val kind: TestKind,
    val name: String,
    val owners: List<String>,
    val first: Int,
    val last: Int,
)
