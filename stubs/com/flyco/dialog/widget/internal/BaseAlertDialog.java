// Stand-in for the FlycoDialog library type com.flyco.dialog.widget.internal.BaseAlertDialog: an
// alert with a title, a content text and one to three buttons. It creates the views and the
// subclass lays them out in onCreateView. A button whose listener is null dismisses the dialog.
// Written from the callers in com.custom and the app.
package com.flyco.dialog.widget.internal;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.base.BaseDialog;

public abstract class BaseAlertDialog<T extends BaseAlertDialog<T>> extends BaseDialog<T> {
    protected LinearLayout mLlContainer;
    protected TextView mTvTitle;
    protected TextView mTvContent;
    protected LinearLayout mLlBtns;
    protected TextView mTvBtnLeft;
    protected TextView mTvBtnRight;
    protected TextView mTvBtnMiddle;

    protected int mTitleTextColor = Color.BLACK;
    protected float mTitleTextSize = 20;
    protected boolean mIsTitleShow = true;
    protected int mContentTextColor = Color.DKGRAY;
    protected float mContentTextSize = 16;
    protected int mContentGravity = Gravity.CENTER_VERTICAL;
    protected int mLeftBtnTextColor = Color.DKGRAY;
    protected int mRightBtnTextColor = Color.DKGRAY;
    protected int mMiddleBtnTextColor = Color.DKGRAY;
    protected int mBtnNum = 2;
    protected int mBgColor = Color.WHITE;
    protected int mBtnPressColor = Color.parseColor("#E3E3E3");

    private String mTitle = "";
    private String mContent = "";
    private String mBtnLeftText = "Cancel";
    private String mBtnRightText = "OK";
    private String mBtnMiddleText = "Continue";
    private OnBtnClickL mOnBtnLeftClickL;
    private OnBtnClickL mOnBtnRightClickL;
    private OnBtnClickL mOnBtnMiddleClickL;

    public BaseAlertDialog(Context context) {
        super(context);
        widthScale(0.88f);

        mLlContainer = new LinearLayout(context);
        mLlContainer.setOrientation(LinearLayout.VERTICAL);
        mTvTitle = new TextView(context);
        mTvContent = new TextView(context);
        mLlBtns = new LinearLayout(context);
        mLlBtns.setOrientation(LinearLayout.HORIZONTAL);
        mTvBtnLeft = button(context);
        mTvBtnMiddle = button(context);
        mTvBtnRight = button(context);
    }

    private static TextView button(Context context) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    @Override
    public void setUiBeforShow() {
        mTvTitle.setText(mTitle);
        mTvTitle.setTextColor(mTitleTextColor);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleTextSize);
        mTvTitle.setVisibility(mIsTitleShow ? View.VISIBLE : View.GONE);

        mTvContent.setGravity(mContentGravity);
        mTvContent.setText(mContent);
        mTvContent.setTextColor(mContentTextColor);
        mTvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContentTextSize);

        mTvBtnLeft.setText(mBtnLeftText);
        mTvBtnRight.setText(mBtnRightText);
        mTvBtnMiddle.setText(mBtnMiddleText);
        mTvBtnLeft.setTextColor(mLeftBtnTextColor);
        mTvBtnRight.setTextColor(mRightBtnTextColor);
        mTvBtnMiddle.setTextColor(mMiddleBtnTextColor);

        mTvBtnLeft.setVisibility(mBtnNum == 1 ? View.GONE : View.VISIBLE);
        mTvBtnRight.setVisibility(mBtnNum == 1 ? View.GONE : View.VISIBLE);
        mTvBtnMiddle.setVisibility(mBtnNum == 2 ? View.GONE : View.VISIBLE);

        // The listeners are read at click time, so they may be set after show().
        mTvBtnLeft.setOnClickListener(v -> click(mOnBtnLeftClickL));
        mTvBtnRight.setOnClickListener(v -> click(mOnBtnRightClickL));
        mTvBtnMiddle.setOnClickListener(v -> click(mOnBtnMiddleClickL));
    }

    private void click(OnBtnClickL listener) {
        if (listener != null) {
            listener.onBtnClick();
        } else {
            dismiss();
        }
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T title(String title) {
        mTitle = title;
        return self();
    }

    public T content(String content) {
        mContent = content;
        return self();
    }

    public T isTitleShow(boolean isTitleShow) {
        mIsTitleShow = isTitleShow;
        return self();
    }

    /** 1 to 3 buttons: one keeps the middle button, two keep left and right. */
    public T btnNum(int btnNum) {
        mBtnNum = btnNum;
        return self();
    }

    /** One text names the middle button, two name left and right, three left, right and middle. */
    public T btnText(String... texts) {
        if (texts.length == 1) {
            mBtnMiddleText = texts[0];
        } else if (texts.length >= 2) {
            mBtnLeftText = texts[0];
            mBtnRightText = texts[1];
            if (texts.length >= 3) {
                mBtnMiddleText = texts[2];
            }
        }
        return self();
    }

    /**
     * One listener serves the middle button, two serve left and right, three left, right and
     * middle. With none, nothing changes.
     */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        if (listeners.length == 1) {
            mOnBtnMiddleClickL = listeners[0];
        } else if (listeners.length >= 2) {
            mOnBtnLeftClickL = listeners[0];
            mOnBtnRightClickL = listeners[1];
            if (listeners.length >= 3) {
                mOnBtnMiddleClickL = listeners[2];
            }
        }
    }
}
