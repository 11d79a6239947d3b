/*
 * Adds one to profile_adds in app_data; a missing count starts from 0.
 */
package app.teltefen.fragments;

import android.content.Context;

import app.teltefen.PrefManager;

public class FeedbackFragment {
    public static void recordProfileAdd(Context context) {
        int count = new PrefManager(context, "app_data", "read").ReadInt("profile_adds");
        new PrefManager(context, "app_data", "edit").SaveIntData("profile_adds", count + 1);
    }
}
