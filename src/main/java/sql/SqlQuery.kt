package sql

/** An SQL statement with its bound arguments. */
data class SqlQuery(val sql: String?, val arguments: List<*>?)
