/*
 * Shows a popup menu inflated from a layout the caller gives, with four clickable items, sized and
 * offset by a screen flag. The constructor finds the items and registers itself as their click
 * listener. mode picks which items are visible, and showLocation drops the menu below an anchor
 * view. onClick reports the tapped item and its label, then dismisses.
 */
package com.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import hk.belremex.dialer.R;

 public class PopupMenu extends PopupWindow implements View.OnClickListener{

	public enum MENUITEM {
		ITEM1,
		ITEM2,
		ITEM3,
		ITEM4
		}

	private Activity activity;
	private View popView;
	private View v_item1;
	private View v_item2;
	private View v_item3;
	private View v_item4;
	
	private OnItemClickListener onItemClickListener;
	
	/**
	 * The layout must contain the ids ly_item1 to ly_item4 and the matching tv_item1 to tv_item4;
	 * screen 0 makes the menu 200dp wide and any other value 150dp.
	 */
	public PopupMenu(Activity activity,int layoutId,int screen) {
		super(activity);

		this.activity = activity;
		
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		popView = inflater.inflate(layoutId, null);

		setContentView(popView);
		if (screen==0){
			this.setWidth(dip2px(activity, 200));}
		else{this.setWidth(dip2px(activity, 150));}
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setTouchable(true);
		this.setOutsideTouchable(true);

		// A fully transparent background, so only the inflated layout is drawn.
		ColorDrawable dw = new ColorDrawable(0x00);
		this.setBackgroundDrawable(dw);

		v_item1 = (View)popView.findViewById(R.id.ly_item1);
		v_item2 = (View)popView.findViewById(R.id.ly_item2);
		v_item3 = (View)popView.findViewById(R.id.ly_item3);
		v_item4 = (View)popView.findViewById(R.id.ly_item4);

		v_item1.setOnClickListener(this);
		v_item2.setOnClickListener(this);
		v_item3.setOnClickListener(this);
		v_item4.setOnClickListener(this);			
	}

	/**
	 * The anchor is looked up in the activity by id; the left shift of 160dp or 110dp is 40dp less
	 * than the matching width of 200dp or 150dp.
	 */
	public void showLocation (int id,int screen){
		if (screen==0){
		showAsDropDown(activity.findViewById(id), dip2px(activity, -160),
				   dip2px(activity, -8));}
		else{
			showAsDropDown(activity.findViewById(id), dip2px(activity, -110),
					dip2px(activity, -8));
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the four item views use this listener, so the null item and empty text reach the
		// listener only for some other view.
		MENUITEM item = null; 
		String itemText="";
		if (v == v_item1 ){
			item = MENUITEM.ITEM1;
			TextView tv = (TextView)v_item1.findViewById(R.id.tv_item1);
			itemText = tv.getText().toString();
		}else if (v == v_item2){
			item = MENUITEM.ITEM2;
			TextView tv = (TextView)v_item2.findViewById(R.id.tv_item2);
			itemText = tv.getText().toString();			
		}else if (v == v_item3){
			item = MENUITEM.ITEM3;
			TextView tv = (TextView)v_item3.findViewById(R.id.tv_item3);
			itemText = tv.getText().toString();				
		}else if (v == v_item4){
			item = MENUITEM.ITEM4;
			TextView tv = (TextView)v_item4.findViewById(R.id.tv_item4);
			itemText = tv.getText().toString();				
		}
		
		if (onItemClickListener!=null) onItemClickListener.onClick(item,itemText);
		
		// Dismisses after every tap, whether or not a listener is set.
		dismiss();
	}

	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds by adding 0.5 before the cast, so 150dp at density 1.5 gives 225.5, cast to 225.
		// Negatives truncate toward zero, so -160dp at density 2 gives -319.
		return (int) (dpValue * scale + 0.5f);
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public interface OnItemClickListener {
		public void onClick(MENUITEM item,String itemText);
	}

	// Chooses which menu items are shown
	public void mode(int mode) {
		// Modes 0 and 2 both show items 3 and 4; 1 shows items 1, 2 and 4; -1 shows items 1 to 3;
		// any other value leaves visibility as it was.
		if (mode==0){
			v_item1.setVisibility(View.GONE);
			v_item2.setVisibility(View.GONE);
			v_item3.setVisibility(View.VISIBLE);
			v_item4.setVisibility(View.VISIBLE);}
		else if (mode==1){
			v_item1.setVisibility(View.VISIBLE);
			v_item2.setVisibility(View.VISIBLE);
			v_item3.setVisibility(View.GONE);
			v_item4.setVisibility(View.VISIBLE);}
		else if (mode==2){
			v_item1.setVisibility(View.GONE);
			v_item2.setVisibility(View.GONE);
			v_item3.setVisibility(View.VISIBLE);
			v_item4.setVisibility(View.VISIBLE);}
		else if (mode==-1){
			v_item1.setVisibility(View.VISIBLE);
			v_item2.setVisibility(View.VISIBLE);
			v_item3.setVisibility(View.VISIBLE);
			v_item4.setVisibility(View.GONE);}		

	}

}
