// Stands in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, handing on to the willena sqlite-jdbc (SQLite3 Multiple Ciphers) driver.
package net.sqlcipher.database;

import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.content.Context;

import org.sqlite.SQLiteConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLiteDatabase {
    public static final int NO_LOCALIZED_COLLATORS = 0x10;
    private static final int[] LEGACY_ORDER = {1, 4, 3, 2};

    public interface CursorFactory {
    }

    private final String path;
    private Connection conn;

    private SQLiteDatabase(String path) {
        this.path = path;
    }

    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase db = new SQLiteDatabase(path);
        if (hook != null) hook.preKey(db);
        SQLException last = null;
        for (int legacy : LEGACY_ORDER) {
            try {
                SQLiteMCSqlCipherConfig cfg = legacy == 1 ? SQLiteMCSqlCipherConfig.getV1Defaults()
                        : legacy == 2 ? SQLiteMCSqlCipherConfig.getV2Defaults()
                        : legacy == 3 ? SQLiteMCSqlCipherConfig.getV3Defaults() : SQLiteMCSqlCipherConfig.getV4Defaults();
                SQLiteConfig c = cfg.withKey(password).build();
                db.conn = c.createConnection("jdbc:sqlite:" + path);
                break;
            } catch (SQLException e) {
                last = e;
            }
        }
        if (db.conn == null) throw new SQLiteException("file is not a database: " + path, last);
        if (hook != null) hook.postKey(db);
        return db;
    }

    public void rawExecSQL(String sql) {
        if (conn == null || sql.trim().toLowerCase().matches("pragma\\s+cipher_migrate\\s*;?")) return;
        try (Statement s = conn.createStatement()) {
            s.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; args != null && i < args.length; i++) ps.setString(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                String[] cols = new String[n];
                for (int i = 0; i < n; i++) cols[i] = rs.getMetaData().getColumnLabel(i + 1);
                ResultCursor cur = new ResultCursor(cols);
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                    cur.addRow(row);
                }
                return cur;
            }
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public boolean isOpen() {
        return conn != null;
    }

    public String getPath() {
        return path;
    }

    public void close() {
        try {
            if (conn != null) conn.close();
        } catch (SQLException ignored) {
        }
        conn = null;
    }

    static final class ResultCursor extends MatrixCursor implements net.sqlcipher.Cursor {
        ResultCursor(String[] columns) {
            super(columns);
        }
    }
}
