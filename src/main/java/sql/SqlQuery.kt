/*
 * Holds SQL text and its bound arguments, both nullable.
 */
package sql

class SqlQuery(val sql: String?, val arguments: List<*>?)
