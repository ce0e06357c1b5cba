// Stand-in for the FlycoDialog library type com.flyco.dialog.entity.DialogMenuItem: one row of a
// list dialog, its text and its icon (0 for none). Written from the callers in com.custom and the app.
package com.flyco.dialog.entity;

public class DialogMenuItem {
    public String mOperName;
    public int mResId;

    public DialogMenuItem(String operName, int resId) {
        mOperName = operName;
        mResId = resId;
    }
}
