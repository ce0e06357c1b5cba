/*
 * Builds an alert dialog from the inherited base-dialog views: title, a title line, content, an
 * input holder, a progress spinner and a three-button row, stacked in one vertical container.
 * onCreateView creates and orders the views once. setUiBeforShow then styles them and hides
 * whatever the chosen style and button count don't need. The style and colour setters only store
 * values, which setUiBeforShow reads. Callers read typed digits from the public editText field in
 * STYLE_THREE.
 */
package com.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.utils.CornerUtils;
import com.flyco.dialog.widget.internal.BaseAlertDialog;

import hk.belremex.dialer.R;

public class CustomNormalDialog extends BaseAlertDialog<CustomNormalDialog>{
    /**
     * Layout modes read in setUiBeforShow: 0 is a plain message, 1 a centred padded message, 2 a
     * title with a spinner and no content or buttons, 3 a title with a numeric input in place of
     * the content.
     */
    public static final int STYLE_ZERO = 0;
    public static final int STYLE_ONE = 1;
    public static final int STYLE_TWO = 2;
    public static final int STYLE_THREE = 3;
    private View mVLineTitle;
    private int mTitleLineColor = Color.parseColor("#61AEDC");
    /**
     * Height in dp of the line under the title; the line gets this height but is always hidden in
     * setUiBeforShow.
     */
    private float mTitleLineHeight = 2;

    private View mVLineHorizontal;
    private View mVLineVertical,mVLineVertical2;
    /**
     * Colour applied to the horizontal divider above the buttons and to both vertical dividers
     * between them.
     */
    private int mDividerColor = Color.parseColor("#DCDCDC");
    private int mStyle = STYLE_ZERO;
    public EditText editText;
    private LinearLayout edittextview;
    /**
     * Fill colour of the title background, white here and not changed by any setter in this class.
     */
    private int titlecolor;
    private ProgressBar progress;

    /**
     * Replaces the inherited default text colours and sizes; the title size of 18 goes to
     * setTextSize in setUiBeforShow, so it is in sp.
     */
    public CustomNormalDialog(Context context) {
        super(context);
        mTitleTextColor = Color.parseColor("#000000");
        mTitleTextSize = 18;
        mContentTextColor = Color.parseColor("#58595b");
        mContentTextSize = 13;
        mLeftBtnTextColor = Color.parseColor("#ff58595b");
        mRightBtnTextColor = Color.parseColor("#ff5eb3e5");
        mMiddleBtnTextColor = Color.parseColor("#ff58595b");
        titlecolor= Color.parseColor("#ffffff");
    }

    @Override
    public View onCreateView() {
        // The order of addView calls fixes the top-to-bottom order: title, title line, content,
        // input holder, spinner, divider, then the button row added last.
        mTvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLlContainer.addView(mTvTitle);

        mVLineTitle = new View(mContext);
        mLlContainer.addView(mVLineTitle);

        mTvContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLlContainer.addView(mTvContent);

        // The edit text is only attached to its container for STYLE_THREE
        edittextview = new LinearLayout(mContext);
        edittextview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        editText = new EditText(mContext);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setBackgroundResource(R.drawable.white_rounded);
        mLlContainer.addView(edittextview);

        // The spinner starts visible, so a style value outside 0 to 3 leaves it showing, along
        // with the empty input holder.
        progress= new ProgressBar(mContext);
        progress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLlContainer.addView(progress);


        mVLineHorizontal = new View(mContext);
        mVLineHorizontal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        mLlContainer.addView(mVLineHorizontal);

        // Zero width with weight 1 splits the row evenly between whichever buttons stay visible,
        // each 45dp tall.
        mTvBtnLeft.setLayoutParams(new LinearLayout.LayoutParams(0, dp2px(45), 1));
        mLlBtns.addView(mTvBtnLeft);

        mVLineVertical = new View(mContext);
        mVLineVertical.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        mLlBtns.addView(mVLineVertical);

        mTvBtnMiddle.setLayoutParams(new LinearLayout.LayoutParams(0, dp2px(45), 1));
        mLlBtns.addView(mTvBtnMiddle);

        // Sits between the middle and right buttons; with two buttons it is the divider that
        // remains between left and right.
        mVLineVertical2 = new View(mContext);
        mVLineVertical2.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        mLlBtns.addView(mVLineVertical2);

        mTvBtnRight.setLayoutParams(new LinearLayout.LayoutParams(0, dp2px(45), 1));
        mLlBtns.addView(mTvBtnRight);

        mLlContainer.addView(mLlBtns);
        return mLlContainer;
    }

    @Override
    public void setUiBeforShow() {
        super.setUiBeforShow();

        float radius = dp2px(8);

        // Only the top corners of the title are rounded
        float[] cornerRadii = {radius, radius, radius, radius, 0, 0, 0, 0};
        mTvTitle.setBackgroundDrawable(CornerUtils.cornerDrawable(titlecolor, cornerRadii));
        mTvTitle.setMinHeight(dp2px(48));
        mTvTitle.setGravity(Gravity.CENTER);
        mTvTitle.setPadding(dp2px(0), dp2px(15), dp2px(0), 0);
        mTvTitle.setTextSize(mTitleTextSize);
        mTvTitle.setVisibility(mIsTitleShow ? View.VISIBLE : View.GONE);

        mVLineTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(mTitleLineHeight)));
        mVLineTitle.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.top_bottom_gray_shadow));
        // The title line is sized and given its shadow drawable but hidden whatever the style.
        mVLineTitle.setVisibility(View.GONE);

        if (mStyle == STYLE_ZERO) {
            mTvContent.setPadding(dp2px(15), dp2px(10), dp2px(15), dp2px(10));
            mTvContent.setMinHeight(dp2px(68));
            mTvContent.setGravity(mContentGravity);
            progress.setVisibility(View.GONE);
            edittextview.setVisibility(View.GONE);
        } else if (mStyle == STYLE_ONE) {
            mTvContent.setPadding(dp2px(30), dp2px(20), dp2px(30), dp2px(20));
            mTvContent.setMinHeight(dp2px(56));
            mTvContent.setGravity(Gravity.CENTER);
            progress.setVisibility(View.GONE);
            edittextview.setVisibility(View.GONE);
        }else if(mStyle ==STYLE_TWO){
            edittextview.setVisibility(View.GONE);
            progress.setPadding(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
            progress.setVisibility(View.VISIBLE);
            mTvTitle.setVisibility(View.VISIBLE);
            mTvContent.setVisibility(View.GONE);
            mTvBtnLeft.setVisibility(View.GONE);
            mTvBtnRight.setVisibility(View.GONE);
            mTvBtnMiddle.setVisibility(View.GONE);
            mVLineVertical.setVisibility(View.GONE);
            mVLineVertical2.setVisibility(View.GONE);
            mVLineHorizontal.setVisibility(View.GONE);

        }else if(mStyle ==STYLE_THREE){

            edittextview.addView(editText);
            edittextview.setPadding(dp2px(20), dp2px(15), dp2px(20), dp2px(20));
            mTvContent.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }
        mVLineHorizontal.setBackgroundColor(mDividerColor);
        mVLineVertical.setBackgroundColor(mDividerColor);
        mVLineVertical2.setBackgroundColor(mDividerColor);


        mTvBtnLeft.setTextSize(16);
        mTvBtnRight.setTextSize(16);
        mTvBtnMiddle.setTextSize(16);
        // With one button only the middle one remains, with no vertical divider; with two, left
        // and right stay, split by mVLineVertical2; any other count keeps all three.
        if (mBtnNum == 1) {
            mTvBtnLeft.setVisibility(View.GONE);
            mTvBtnRight.setVisibility(View.GONE);
            mVLineVertical.setVisibility(View.GONE);
            mVLineVertical2.setVisibility(View.GONE);
        } else if (mBtnNum == 2) {
            mTvBtnMiddle.setVisibility(View.GONE);
            mVLineVertical.setVisibility(View.GONE);
        }

        mLlContainer.setBackgroundDrawable(CornerUtils.cornerDrawable(mBgColor, radius));
        mTvBtnLeft.setBackgroundDrawable(CornerUtils.btnSelector(radius, mBgColor, mBtnPressColor, 0));
        mTvBtnRight.setBackgroundDrawable(CornerUtils.btnSelector(radius, mBgColor, mBtnPressColor, 1));
        // The middle button gets rounded corners only when it is the lone button; otherwise its
        // radius is 0.
        mTvBtnMiddle.setBackgroundDrawable(CornerUtils.btnSelector(mBtnNum == 1 ? radius : 0, mBgColor, mBtnPressColor, -1));
        mTvContent.setOnClickListener(null);
        mTvTitle.setOnClickListener(null);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the screen behind the dialog at 0.7; the dim amount takes effect only because
        // FLAG_DIM_BEHIND is added below.
        lp.dimAmount=0.7f;
        getWindow().setAttributes(lp);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


    }

    /**
     * Values other than STYLE_ZERO to STYLE_THREE match no branch in setUiBeforShow, so content,
     * spinner and input holder keep their defaults.
     */
    public CustomNormalDialog style(int style) {
        mStyle = style;
        return this;
    }

    public CustomNormalDialog titleLineColor(int titleLineColor) {
        this.mTitleLineColor = titleLineColor;
        return this;
    }

    public CustomNormalDialog titleLineHeight(float titleLineHeight) {
        this.mTitleLineHeight = titleLineHeight;
        return this;
    }

    public CustomNormalDialog dividerColor(int dividerColor) {
        this.mDividerColor = dividerColor;
        return this;
    }
    @Override
    public void setOnBtnClickL(OnBtnClickL... onBtnClickL) {
        super.setOnBtnClickL(onBtnClickL);
    }
}
