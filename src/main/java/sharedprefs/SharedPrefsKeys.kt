/*
 * Returns MigrationKeys.allKeys itself, so identity checks against either agree.
 */
package sharedprefs

import migration.MigrationKeys

object SharedPrefsKeys {
    val allKeys: Set<String> get() = MigrationKeys.allKeys
}
