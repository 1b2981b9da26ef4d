// Stand-in for the maker's SQLite helper (not to be had): transactions on a SQLite file, handed on
// to Exposed and the SQLite JDBC driver.
package com.altatix.sqlite

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.batchInsert
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import java.sql.Connection

public class SqliteDatabase(path: String) {

    private val database = Database.connect("jdbc:sqlite:$path", "org.sqlite.JDBC")

    public fun <T> read(block: JdbcTransaction.() -> T): T = write(block)

    public fun <T> write(block: JdbcTransaction.() -> T): T =
        transaction(database, Connection.TRANSACTION_SERIALIZABLE, statement = block)
}

// Inserts one row per item into [columns], the values bound as parameters.
public fun <R> JdbcTransaction.insertAll(table: Table, columns: List<Column<*>>, rows: List<R>, values: (R) -> Array<Any?>) {
    table.batchInsert(rows) { row ->
        @Suppress("UNCHECKED_CAST")
        columns.zip(values(row)).forEach { (column, value) -> this[column as Column<Any?>] = value }
    }
}
