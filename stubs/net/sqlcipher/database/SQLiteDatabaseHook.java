// Stands in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
