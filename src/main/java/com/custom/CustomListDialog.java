/*
 * Shows a list dialog with an optional coloured title above a ListView whose rows come from a
 * DialogMenuItem list, an array of names or a caller-supplied adapter. onCreateView only builds
 * the title and list views. The fluent setters store style values, and setUiBeforShow reads them
 * to apply backgrounds, corner rounding, the click forwarding, the layout animation and the window
 * dim. The inner adapter builds each row as an optional icon followed by text, rounding row
 * backgrounds according to whether the title is shown. The rows slide in from the right one after
 * another.
 */
package com.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.utils.CornerUtils;
import com.flyco.dialog.widget.base.BaseDialog;

import java.util.ArrayList;

public class CustomListDialog extends BaseDialog<CustomListDialog> {
    /**
     * Given in dp and converted with dp2px wherever it is used, both for the title and list
     * backgrounds and for each row.
     */
    private float mCornerRadius = 5f;

    private int mTitleBgColor = Color.parseColor("#f2714c");
    private String mTitle = "Notice";
    private int mTitleTextColor = Color.parseColor("#ffffff");
    private float mTitleTextSize = 16f;


    private int mLvBgColor = Color.parseColor("#ffffff");
    private int mDividerColor = Color.LTGRAY;
    private float mDividerHeight = 0.8f;
    private int mItemPressColor = Color.parseColor("#ffcccccc");
    private int mItemTextColor = Color.parseColor("#58595b");
    private float mItemTextSize = 13f;

    private boolean mIsTitleShow = true;

    /**
     * Backs ListDialogAdapter only; a caller adapter passed to the constructor ignores it until
     * updateAdapter replaces that adapter.
     */
    private ArrayList<DialogMenuItem> mContents = new ArrayList<>();

    /**
     * Stays null until setUiBeforShow creates the default adapter, unless a constructor supplied
     * one.
     */
    private BaseAdapter mAdapter;

    private ListView mLv;
    private LayoutAnimationController mLac;

    private TextView mTvTitle;

    private OnOperItemClickL mOnOperItemClickL;

    /**
     * Already converted to pixels by setItemExtraPadding, then added to the row padding in
     * getView.
     */
    private int mItemExtraTop;
    private int mItemExtraLeft;
    private int mItemExtraRight;
    private int mItemExtraBottom;

    public CustomListDialog(Context context, ArrayList<DialogMenuItem> contents) {
        super(context);
        // Copies the element references, so adding to or removing from the caller's list later
        // does not change this dialog.
        mContents.addAll(contents);
        init();
    }

    public CustomListDialog(Context context, BaseAdapter lvAdapter) {
        super(context);
        mAdapter = lvAdapter;
        init();
    }

    public CustomListDialog(Context context, String[] operNames) {
        super(context);
        mContents = new ArrayList<>();
        for (String operName : operNames) {
            // Passes 0 as the second argument for each name; getView hides the icon of any item
            // whose mResId is 0.
            mContents.add(new DialogMenuItem(operName, 0));
        }
        init();
    }

    public void setOnOperItemClickL(OnOperItemClickL onOperItemClickL) {
        mOnOperItemClickL = onOperItemClickL;
    }

    /**
     * Replaces any custom adapter with the default one. mLv must already exist, which requires
     * onCreateView to have run first.
     */
    public void updateAdapter(ArrayList<DialogMenuItem> contents) {
        mContents.clear();
        mContents.addAll(contents);
        mAdapter = new ListDialogAdapter();
        mLv.setAdapter(mAdapter);
    }

    private void init() {
        widthScale(0.8f);

        // Starts each row two of its own widths to the right and moves it to its final place, with
        // no vertical movement.
        TranslateAnimation enter = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +2f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        enter.setInterpolator(new DecelerateInterpolator());
        enter.setDuration(550);




        // The delay is a fraction of the animation duration, so each row starts 0.12 × 550 = 66 ms
        // after the previous one.
        mLac = new LayoutAnimationController(enter, 0.12f);
        mLac.setInterpolator(new DecelerateInterpolator());
    }

    @Override
    public View onCreateView() {
        LinearLayout ll_root = new LinearLayout(mContext);
        ll_root.setOrientation(LinearLayout.VERTICAL);

        mTvTitle = new TextView(mContext);
        mTvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mTvTitle.setSingleLine(true);
        int padding = dp2px(18);
        // Provisional padding only; setUiBeforShow overwrites it.
        mTvTitle.setPadding(padding, dp2px(10), 0, dp2px(10));
        ll_root.addView(mTvTitle);

        mLv = new ListView(mContext);
        mLv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mLv.setCacheColorHint(Color.TRANSPARENT);
        mLv.setFadingEdgeLength(0);
        mLv.setVerticalScrollBarEnabled(false);
        // The transparent selector and cache hint leave the pressed colour to each row's own
        // background drawable.
        mLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        ll_root.addView(mLv);

        return ll_root;
    }

    @Override
    public void setUiBeforShow() {
        float cornerRadius = dp2px(mCornerRadius);
        // Rounds only the first four radius values and leaves the rest at zero; the list
        // background below uses the opposite split when the title is shown.
        mTvTitle.setBackgroundDrawable(CornerUtils.cornerDrawable(mTitleBgColor, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0}));
        mTvTitle.setText(mTitle);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleTextSize);
        mTvTitle.setTextColor(mTitleTextColor);
        mTvTitle.setVisibility(mIsTitleShow ? View.VISIBLE : View.GONE);
        mTvTitle.setGravity(Gravity.CENTER);
        mTvTitle.setPadding(dp2px(0f), dp2px(15f), dp2px(0f), dp2px(15f));
        mTvTitle.setMinHeight(dp2px(48f));

        mLv.setDivider(new ColorDrawable(mDividerColor));
        mLv.setDividerHeight(dp2px(mDividerHeight));
        if (mIsTitleShow) {
            mLv.setBackgroundDrawable(CornerUtils.cornerDrawable(mLvBgColor, new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius}));
        } else {
            // With no title, the list takes the single radius for all of its corners.
            mLv.setBackgroundDrawable(CornerUtils.cornerDrawable(mLvBgColor, cornerRadius));
        }
        if (mAdapter == null) {
            mAdapter = new ListDialogAdapter();
        }
        mLv.setAdapter(mAdapter);
        // The listener field is read at click time, so setOnOperItemClickL takes effect even after
        // the dialog is shown.
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnOperItemClickL != null) {
                    mOnOperItemClickL.onOperItemClick(parent, view, position, id);
                }

            }
        });
        // mLac is read here, so layoutAnimation must be called before this runs to replace the
        // default slide.
        mLv.setLayoutAnimation(mLac);
        mTvTitle.setOnClickListener(null);

        // dimAmount 0.7 together with FLAG_DIM_BEHIND darkens whatever is behind the dialog
        // window.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }


    /**
     * @param titleBgColor 标题背景颜色
     */
    public CustomListDialog titleBgColor(int titleBgColor) {
        mTitleBgColor = titleBgColor;
        return this;
    }

    /**
     * @param title 自定义标题文字
     */
    public CustomListDialog title(String title) {
        mTitle = title;
        return this;
    }

    /**
     * @param titleTextSize 标题文字大小  单位sp
     */
    public CustomListDialog titleTextSize_SP(float titleTextSize) {
        mTitleTextSize = titleTextSize;
        return this;
    }

    /**
     * @param titleTextColor 标题文字颜色
     */
    public CustomListDialog titleTextColor(int titleTextColor) {
        mTitleTextColor = titleTextColor;
        return this;
    }

    /**
     * Changes the title's visibility, the list's corner rounding, and which row selector getView
     * builds.
     */
    public CustomListDialog isTitleShow(boolean isTitleShow) {
        mIsTitleShow = isTitleShow;
        return this;
    }

    public CustomListDialog lvBgColor(int lvBgColor) {
        mLvBgColor = lvBgColor;
        return this;
    }

    /**
     * @param cornerRadius 弹窗的圆角弧度
     */
    public CustomListDialog cornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        return this;
    }

    /**
     * @param dividerColor 分割线的颜色
     */
    public CustomListDialog dividerColor(int dividerColor) {
        mDividerColor = dividerColor;
        return this;
    }

    /**
     * @param dividerHeight 分割线的高度
     */
    public CustomListDialog dividerHeight(float dividerHeight) {
        mDividerHeight = dividerHeight;
        return this;
    }

    /**
     * @param itemPressColor 列表项按下的颜色
     */
    public CustomListDialog itemPressColor(int itemPressColor) {
        // Only the default adapter reads this value; a caller adapter ignores it.
        mItemPressColor = itemPressColor;
        return this;
    }

    /**
     * @param itemTextColor 列表项文字的颜色
     */
    public CustomListDialog itemTextColor(int itemTextColor) {
        mItemTextColor = itemTextColor;
        return this;
    }

    /**
     * @param itemTextSize 列表项文字的大小 单位sp
     */
    public CustomListDialog itemTextSize(float itemTextSize) {
        mItemTextSize = itemTextSize;
        return this;
    }

    /**
     * @param extraLeft 单位dp
     * @param extraTop 单位dp
     * @param extraRight 单位dp
     * @param extraBottom 单位dp
     */
    public CustomListDialog setItemExtraPadding(int extraLeft, int extraTop, int extraRight, int extraBottom) {
        mItemExtraLeft = dp2px(extraLeft);
        mItemExtraTop = dp2px(extraTop);
        mItemExtraRight = dp2px(extraRight);
        mItemExtraBottom = dp2px(extraBottom);
        return this;
    }

    public CustomListDialog layoutAnimation(LayoutAnimationController layoutAnimationController) {
        mLac = layoutAnimationController;
        return this;
    }

    /**
     * Builds a fresh row view on every call and does not reuse convertView.
     */
    class ListDialogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mContents.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DialogMenuItem bean = mContents.get(position);

            LinearLayout containerView = new LinearLayout(mContext);
            containerView.setOrientation(LinearLayout.HORIZONTAL);

            ImageView imageView = new ImageView(mContext);
            // The icon size and margins are raw pixels, unlike the container padding, which goes
            // through dp2px.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40, 40);
            lp.setMargins(10, 10, 15, 10);

            imageView.setLayoutParams(lp);
            imageView.setPadding(0,0,0,0);
            // Tags each icon by position, such as "item2", so it can be looked up later with
            // findViewWithTag.
            imageView.setTag("item"+position);
            containerView.addView(imageView);

            TextView textView = new TextView(mContext);
            LinearLayout.LayoutParams txtPro = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textView.setLayoutParams(txtPro);
            textView.setSingleLine(true);
            textView.setPadding(15, 10,0,10);
            textView.setTextColor(mItemTextColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mItemTextSize);
            containerView.addView(textView);

            // When the title is shown, only the last row gets a rounded bottom. Without a title,
            // the item count and position are passed instead.
            boolean isLast = position == mContents.size() - 1;
            float bottomRadius = dp2px(mCornerRadius);
            if (mIsTitleShow) {
                containerView.setBackgroundDrawable(CornerUtils.listItemSelector(bottomRadius, Color.TRANSPARENT, mItemPressColor, isLast ? true : false));
            } else {
                containerView.setBackgroundDrawable(CornerUtils.listItemSelector(bottomRadius, Color.TRANSPARENT, mItemPressColor, mContents.size(), position));
            }
            // Rows without an icon start 18 dp in, and rows with an icon 16 dp. For example,
            // mResId 0 plus an extra left of 4 dp gives 22 dp of left padding.
            int extraPadding = bean.mResId == 0 ? dp2px(18) : dp2px(16);
            int topBottom = dp2px(10);
            containerView.setPadding(extraPadding + mItemExtraLeft, topBottom + mItemExtraTop, mItemExtraRight, topBottom + mItemExtraBottom);
            imageView.setImageResource(bean.mResId);
            textView.setText(bean.mOperName);
            // GONE removes the empty icon from layout, so the text starts right after the left
            // padding.
            imageView.setVisibility(bean.mResId == 0 ? View.GONE : View.VISIBLE);
            return containerView;
        }
    }
}
