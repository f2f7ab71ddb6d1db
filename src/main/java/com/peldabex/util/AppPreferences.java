/*
 * Static holder for two private SharedPreferences files. init must run before any getter or
 * setter, since both fields stay null until then. The accessors here use only the long-term file,
 * and they write with commit, which saves synchronously.
 */
package com.peldabex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static SharedPreferences shortPrefs;
    private static SharedPreferences longPrefs;

    public static String shortTermPrefsName = "shortTerm";
    public static String longTermPrefsName = "longTerm";

    public static void init(Context context){
        shortPrefs = context.getSharedPreferences(shortTermPrefsName,Context.MODE_PRIVATE);
        longPrefs = context.getSharedPreferences(longTermPrefsName,Context.MODE_PRIVATE);
    }

    public static void setFirstLaunch(boolean bool){
        longPrefs.edit().putBoolean("firstLaunch",bool).commit();
    }

    public static boolean isFirstLaunch(){
        // Reads as true until setFirstLaunch stores a value.
        return longPrefs.getBoolean("firstLaunch",true);
    }

    public static void setLocale(String locale){
        longPrefs.edit().putString("locale",locale).commit();
    }

    public static String getLocale(){
        // Defaults to en when no locale was stored.
        return longPrefs.getString("locale","en");
    }

    public static void setPhoneNo(String phoneNo){
        longPrefs.edit().putString("phoneNo",phoneNo).commit();
    }

    public static String getPhoneNo(){
        return longPrefs.getString("phoneNo",null);
    }
}
