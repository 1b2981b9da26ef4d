// Stand-in for the maker's code indexer (not to be had): its table of indexed files.
package com.altatix.codeindexer

import org.jetbrains.exposed.v1.core.Table

public object FilesTable : Table("files") {
    val id = integer("id").autoIncrement()
    val path = text("path").uniqueIndex()
    val hash = text("hash")
    val pkg = text("pkg").nullable()
    // Why the file was not indexed, or null.
    val skipped = text("skipped").nullable()
    override val primaryKey = PrimaryKey(id)
}
