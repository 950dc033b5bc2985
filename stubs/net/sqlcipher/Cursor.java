// Stands in for SQLCipher for Android's net.sqlcipher.Cursor (its native library cannot load on a desktop JVM).
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
