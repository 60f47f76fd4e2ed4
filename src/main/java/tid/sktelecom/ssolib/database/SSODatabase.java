/*
 * Keeps shared SSO accounts in a SQLite file and turns them to and from the colon-separated sync
 * text. insertTokens parses incoming strings into insertToken rows, and getAllTokens and getToken
 * build the text back through wire, using the same COLUMNS order. Rows marked local are left out
 * of getAllTokens but are still returned by getToken and getTokens. updateAuthDate keeps one auth
 * date per package in a separate table. Every method that reads or writes rows is synchronized on
 * this helper, and the tables are created on the first open.
 */
package tid.sktelecom.ssolib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tid.sktelecom.ssolib.common.SSOLog;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * The T ID accounts this app shares with the other SSO apps, and the apps that passed the auth
 * check. A token travels as "login:session:token:realYn:createDate[:ssoMdnId:emailYn:mdnYn]" and
 * several as such strings joined by '|'.
 */
public class SSODatabase extends SQLiteOpenHelper {
    private static final String TOKENS = "sso_token";
    /**
     * wire and getTokens read columns by position (create_date is 4, local is 5), so reordering
     * this array breaks both.
     */
    private static final String[] COLUMNS = {"login_id", "session_id", "token", "real_yn", "create_date",
            "local", "sso_mdn_id", "email_verified_yn", "mdn_verified_yn"};

    public SSODatabase(Context context) {
        super(context.getApplicationContext(), "tid_sso.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TOKENS + " (login_id TEXT PRIMARY KEY, session_id TEXT, token TEXT, real_yn TEXT,"
                + " create_date INTEGER, local INTEGER, sso_mdn_id TEXT, email_verified_yn TEXT, mdn_verified_yn TEXT)");
        db.execSQL("CREATE TABLE packages (name TEXT PRIMARY KEY, auth_date TEXT)");
        db.execSQL("CREATE TABLE access_token (login_id TEXT PRIMARY KEY, access_token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        // Forces the file to be created or opened now, running onCreate on first use, instead of
        // on the first query.
        getWritableDatabase();
    }

    /**
     * Writes one account row, replacing any row with the same login id. Returns false for a null
     * or empty login id or a failed write.
     */
    public synchronized boolean insertToken(String loginId, String sessionId, String token, String realYn, long createDate,
                                            boolean local, String ssoMdnId, String emailVerifiedYn, String mdnVerifiedYn) {
        // login_id is the primary key, so a row without one is refused here; this is also why the
        // empty id deleteToken uses for null input matches nothing.
        if (loginId == null || loginId.isEmpty()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("login_id", loginId);
        values.put("session_id", sessionId);
        values.put("token", token);
        values.put("real_yn", realYn);
        values.put("create_date", createDate);
        // Stored as 1 or 0; getAllTokens selects local=0 and getTokens maps 1 to "Y".
        values.put("local", local ? 1 : 0);
        values.put("sso_mdn_id", ssoMdnId);
        values.put("email_verified_yn", emailVerifiedYn);
        values.put("mdn_verified_yn", mdnVerifiedYn);
        // replace inserts a new row or overwrites the row for this login id; it returns -1 on
        // failure, which becomes false.
        return getWritableDatabase().replace(TOKENS, null, values) != -1;
    }

    /** Stores tokens in the sync format; gives how many were stored. */
    public int insertTokens(String[] tokenInfos) {
        int stored = 0;
        if (tokenInfos != null) {
            for (String info : tokenInfos) {
                // The limit -1 keeps trailing empty fields, so "a:b:c:Y:1:::" still splits into 8
                // parts.
                String[] f = info == null ? new String[0] : info.split(":", -1);
                // Five fields are required, and the three optional ones are read only when all of
                // them are present. "a:s:t:Y:100" is stored with empty extras, and so is a 6- or
                // 7-field string. A createDate that is not a number throws NumberFormatException,
                // leaving earlier entries stored.
                if (f.length >= 5 && insertToken(f[0], f[1], f[2], f[3], Long.parseLong(f[4]), false,
                        f.length > 7 ? f[5] : "", f.length > 7 ? f[6] : "", f.length > 7 ? f[7] : "")) {
                    stored++;
                }
            }
        }
        return stored;
    }

    private static String wire(Cursor c) {
        // Reverses insertTokens and always writes eight fields, with null optional columns written
        // as empty text, e.g. "a:s:t:Y:100:::".
        return c.getString(0) + ":" + c.getString(1) + ":" + c.getString(2) + ":" + c.getString(3) + ":" + c.getLong(4)
                + ":" + nz(c.getString(6)) + ":" + nz(c.getString(7)) + ":" + nz(c.getString(8));
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    /** Every shared (not local-only) token in the sync format, joined by '|'. */
    public synchronized String getAllTokens() {
        List<String> all = new ArrayList<>();
        // Ordered newest create_date first.
        try (Cursor c = getReadableDatabase().query(TOKENS, COLUMNS, "local=0", null, null, null, "create_date DESC")) {
            while (c.moveToNext()) {
                all.add(wire(c));
            }
        }
        // With no shared rows this is the empty string, not null.
        return String.join("|", all);
    }

    /** One token in the sync format, or null. */
    public synchronized String getToken(String loginId) {
        try (Cursor c = getReadableDatabase().query(TOKENS, COLUMNS, "login_id=?", new String[] {loginId}, null, null, null)) {
            // Returned whether or not the row is local.
            return c.moveToFirst() ? wire(c) : null;
        }
    }

    /** Removes an account, given by its login id or its token string. */
    public synchronized boolean deleteToken(String tokenInfo, boolean local) {
        // Only the text before the first ':' is used, so "alice" and "alice:s:t:Y:100" both delete
        // alice; null becomes "", which no stored row can have.
        String loginId = tokenInfo == null ? "" : tokenInfo.split(":", -1)[0];
        return getWritableDatabase().delete(TOKENS, "login_id=?", new String[] {loginId}) > 0;
    }

    public void removeToken(String loginId, boolean local) {
        deleteToken(loginId, local);
    }

    public synchronized int getTokenCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TOKENS, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** The stored accounts, newest first. */
    public synchronized ArrayList<SSOToken> getTokens() {
        ArrayList<SSOToken> tokens = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TOKENS, COLUMNS, null, null, null, null, null)) {
            while (c.moveToNext()) {
                // Unlike getAllTokens, this includes local rows. create_date is zero-padded to 15
                // digits, e.g. 100 becomes 000000000000100, so as text the dates keep their
                // numeric order.
                tokens.add(new SSOToken(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getInt(5) == 1 ? "Y" : "N", nz(c.getString(6)), nz(c.getString(7)), nz(c.getString(8)),
                        String.format(Locale.US, "%015d", c.getLong(4))));
            }
        }
        // The order comes from SSOToken's own comparison, not from the query, which has no ORDER
        // BY.
        Collections.sort(tokens);
        return tokens;
    }

    public List<SSOToken> getSSOTokenList() {
        return getTokens();
    }

    /** The account's T ID access token, kept for the restore data, or null. */
    public synchronized String getAccessToken(String loginId) {
        try (Cursor c = getReadableDatabase().query("access_token", new String[] {"access_token"}, "login_id=?",
                new String[] {loginId}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Records the day an app passed the auth check. */
    public synchronized boolean updateAuthDate(String packageName, String date) {
        if (packageName == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("name", packageName);
        values.put("auth_date", date);
        // Keyed by package name, so a later check overwrites the earlier date.
        boolean stored = getWritableDatabase().replace("packages", null, values) != -1;
        SSOLog.debug("updateAuthDate", packageName, String.valueOf(stored));
        return stored;
    }
}
