/*
 * Robolectric test of UnifyDialog, built through its Builder inside a started Activity. The test
 * checks that the message appears in dialog_titleTv. It also checks that clicks on the confirm and
 * cancel views reach the matching listeners, with BUTTON_POSITIVE and BUTTON_NEGATIVE as which,
 * and that the dialog ends up closed.
 */
package com.seltara.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.seltara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnifyDialogTest {

    @Test
    public void buttonsCallTheirListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder calls = new StringBuilder();
        UnifyDialog.Builder builder = new UnifyDialog.Builder(activity);
        builder.setMessage("蓝牙未开启");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                calls.append("ok" + which + ";");
            }
        });
        builder.setNegativeButton("好", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                calls.append("cancel" + which + ";");
                // This is the test's only explicit dismiss, and the final isShowing check expects
                // the dialog to be closed after both clicks.
                dialog.dismiss();
            }
        });
        UnifyDialog dialog = builder.create();
        dialog.show();
        assertEquals("蓝牙未开启", ((TextView) dialog.findViewById(R.id.dialog_titleTv)).getText().toString());
        // Confirm is clicked before cancel, which fixes the order in which the calls string is
        // checked.
        dialog.findViewById(R.id.dialog_confirmTv).performClick();
        dialog.findViewById(R.id.dialog_cancleTv).performClick();
        assertEquals("ok" + DialogInterface.BUTTON_POSITIVE + ";cancel" + DialogInterface.BUTTON_NEGATIVE + ";",
                calls.toString());
        assertEquals(false, dialog.isShowing());
    }
}
