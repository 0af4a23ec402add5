/*
 * Launches TestActivity through Robolectric and checks that its status line tells the user to exit
 * and call it from RPClient with startActivityForResult.
 */
package com.gt.fido.uafv1.client;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lorvalia.uafv1.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    @Test
    public void opensWithItsStatusLine() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        TextView status = activity.findViewById(R.id.txt_status);
        assertEquals("Please exit and call from RPClient by startActivityForResult()", status.getText().toString());
    }
}
