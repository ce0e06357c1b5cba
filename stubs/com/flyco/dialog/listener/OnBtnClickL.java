// Stand-in for the FlycoDialog library type com.flyco.dialog.listener.OnBtnClickL: the click
// callback of one alert dialog button. Written from the callers in com.custom and the app.
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
