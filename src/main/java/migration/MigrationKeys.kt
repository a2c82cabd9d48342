package migration

object MigrationKeys {
    /** Stands for every key; compared by identity. */
    val allKeys: Set<String> = LinkedHashSet()
}
