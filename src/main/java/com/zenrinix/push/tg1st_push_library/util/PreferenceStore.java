/*
 * Reads and writes strings in the app-private "com.zenrinix" preferences through one shared editor
 * that is committed after each write. The key "msgSeq" is special: it holds today's date followed
 * by the sequence numbers received that day.
 */
package com.zenrinix.push.tg1st_push_library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PreferenceStore {
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("com.zenrinix", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public String getString(String key) {
        // A missing key reads as an empty string.
        return prefs.getString(key, "");
    }

    public void putValue(String key, String value) {
        // For example, if the stored value is "D,5" and today is still D, putValue("msgSeq","6")
        // stores "D,5,6"; on a later day E it restarts as "E,6".
        if(key.equals("msgSeq")) {
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            // The format uses the device's default time zone, so the day changes at local
            // midnight.
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd");
            String time = sdfNow.format(date);
            Log.i("zenrinix.push", "time : "+ time);
            String msgSeq = prefs.getString(key, "");
            if(!msgSeq.equals("")) {
                String preDate = msgSeq.split(",")[0];
                if(preDate.equals(time)) {
                    editor.putString(key, msgSeq + "," + value);
                    Log.i("zenrinix.push", "msgSeq Preference1 : " + msgSeq+ "," + value);
                }
                else { //시간변경
                    editor.putString(key, time + "," + value);
                    Log.i("zenrinix.push", "msgSeq Preference2 : " + time+ "," + value);
                }
            }
            else{
                editor.putString(key, time + "," + value);
                Log.i("zenrinix.push", "msgSeq Preference3 : " + time+ "," + value);
            }
        }
        else editor.putString(key, value);
        // commit writes synchronously and runs for every key, msgSeq or not.
        editor.commit();
    }
}
