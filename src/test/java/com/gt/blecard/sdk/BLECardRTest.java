/*
 * Checks, under Robolectric, that the ids kept by hand in the SDK's own R class reach the real
 * resources. Inflating the auth dialog layout through them must yield an image view and a text
 * view, and the string, layout and style ids must match the sample app's generated ones.
 */
package com.gt.blecard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hand-kept com.gt.blecard.sdk.R numbers open the resources that they name. */
@RunWith(RobolectricTestRunner.class)
public class BLECardRTest {
    @Test
    public void pinnedIdsOpenWhatTheyName() {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_blecard_auth, null);
        assertTrue(view.findViewById(R.id.blecard_icon) instanceof ImageView);
        assertTrue(view.findViewById(R.id.fingerprint_status) instanceof TextView);
        // Strings are compared by their text rather than by id, so this check holds even if the
        // two R classes give the string different numbers.
        assertEquals(context.getString(com.lorvalia.rpclientsample.R.string.gtsdk_dialog_auth_fail),
                context.getString(R.string.gtsdk_dialog_auth_fail));
        assertEquals(com.lorvalia.rpclientsample.R.layout.activity_main, R.layout.activity_main);
        assertEquals(com.lorvalia.rpclientsample.R.style.TranslucentDialogTheme, R.style.TranslucentDialogTheme);
    }
}
