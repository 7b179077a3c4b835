/*
 * Gives fragment subclasses short and long toast helpers that use SdkContext's context rather than
 * the fragment's.
 */
package com.draviza.sdk.common;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.draviza.sdk.SdkContext;

public class ToastFragment extends Fragment {

    protected void showShortToast(String message) {
        Toast.makeText(SdkContext.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void showLongToast(String message) {
        Toast.makeText(SdkContext.getContext(), message, Toast.LENGTH_LONG).show();
    }
}
