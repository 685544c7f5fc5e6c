package com.welvinia.channelapp;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * A class of static methods to help manage the device keyboard.
 */
class KeyboardUtil {

    /**
     * Hide the keyboard from the Fragment's context.
     */
    public static void hideKeyboardFrom(Fragment fragment) {
        // getView() must not be null, so call this only while the fragment's view exists.
        hideKeyboardFrom(fragment.getActivity(), fragment.getView().getWindowToken());
    }

    /**
     * Hide the keyboard from the Activity's context.
     */
    public static void hideKeyboardFrom(Activity activity) {
        hideKeyboardFrom(activity, activity.getWindow().getDecorView().getRootView().getWindowToken());
    }

    /**
     * Hide the keyboard.
     */
    private static void hideKeyboardFrom(Context context, IBinder windowToken){
        // getSystemService may return null, in which case nothing is hidden.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(inputManager != null){
            // Flags 0 hides the keyboard even if it was shown explicitly.
            inputManager.hideSoftInputFromWindow(windowToken, 0);
        }
    }
}
