/*
 * Acts as one of two DataStore setup callbacks, chosen by kind. Kind 0 takes a
 * StoreCorruptionException, logs it with the store name and process id, and returns a new Editor.
 * Any other kind takes a Context and returns a list holding one SharedPrefsMigration for the
 * owner's name.
 */
package datastore

import migration.MigrateFunction
import migration.MigrationKeys
import migration.ShouldMigrateCheck
import preferences.Editor
import sharedprefs.SharedPrefsKeys
import sharedprefs.SharedPrefsMigration
import store.StoreCorruptionException

import android.content.Context
import android.os.Process
import android.util.Log

class DataStoreSetup(
    val owner: JavaDataStorage,
    val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                // Input of any other type makes this cast, and the Context cast below, throw
                // ClassCastException.
                val ex = input as StoreCorruptionException
                Log.w(
                    JavaDataStorage::class.simpleName,
                    "CorruptionException in ${owner.name} DataStore running in process ${Process.myPid()}",
                    ex,
                )
                return Editor(true)
            }

            else -> {
                val context = input as Context
                val name = owner.name
                val shouldMigrate = ShouldMigrateCheck(MigrationKeys.allKeys, null)
                val migrate = MigrateFunction(3, null)
                return listOf(SharedPrefsMigration(context, name, SharedPrefsKeys.allKeys, shouldMigrate, migrate))
            }
        }
    }
}
