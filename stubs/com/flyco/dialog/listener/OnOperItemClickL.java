// Stand-in for the FlycoDialog library type com.flyco.dialog.listener.OnOperItemClickL: the click
// callback of one row of a list dialog. Written from the callers in com.custom and the app.
package com.flyco.dialog.listener;

import android.view.View;
import android.widget.AdapterView;

public interface OnOperItemClickL {
    void onOperItemClick(AdapterView<?> parent, View view, int position, long id);
}
