/*
 * Exposed table holding declared tests keyed by an indexed file id, with owners stored in a single
 * text column.
 */
package com.altatix.testindexer

import org.jetbrains.exposed.v1.core.Table

object DeclaredTestsTable : Table("declared_tests") {
    val fileId = integer("file_id").index()
    /**
     * Holds at most five characters, so stored kind values must fit that width.
     */
    val kind = varchar("kind", 5)
    val name = text("name")
    val owners = text("owners")
    val first = integer("first_line")
    val last = integer("last_line")
}
