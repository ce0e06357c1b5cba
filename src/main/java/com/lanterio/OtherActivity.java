/*
 * Screen with three tabbed pages for settings, account and information, held in a ViewPager that
 * is linked to a TabLayout. It also has a back button, which closes the screen, and an exit
 * button, which asks for confirmation. Confirming cancels the AliveReceiver alarm, finishes this
 * activity and asks MainActivityNew's instance to exit. onCreate builds the pages, wires both
 * buttons to onClick and applies window insets as margins on all four sides.
 */
package com.lanterio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.fragment.OtherAccountFragment;
import hk.belremex.dialer.fragment.OtherDetailsFragment;
import hk.belremex.dialer.fragment.OtherSettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class OtherActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned in setupViewPager only when the pager exists; otherwise they stay null.
     */
    private OtherSettingsFragment otherSettingsFragment;
    private OtherAccountFragment otherAccountFragment;
    private OtherDetailsFragment otherDetailsFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_other_layout);

        ViewPager otherViewPager = findViewById(R.id.other_view_pager);
        TabLayout otherTabLayout = findViewById(R.id.ohter_views_tabs);

        // Safe with a null pager, because setupViewPager checks for null itself.
        setupViewPager(otherViewPager);
        if (otherViewPager != null) {
            // Tab titles come from the adapter's getPageTitle, in the order the fragments were
            // added.
            otherTabLayout.setupWithViewPager(otherViewPager);
            // gray3 is used for unselected tabs and blue1 for the selected one.
            otherTabLayout.setTabTextColors(getResources().getColor(R.color.gray3), getResources().getColor(R.color.blue1));
        }

        // Both buttons go to onClick, which tells them apart by view id.
        findViewById(R.id.other_back_btt).setOnClickListener((View.OnClickListener) this);
        findViewById(R.id.main_other_exit_top).setOnClickListener((View.OnClickListener) this);

        //设置沉浸式
        View rootView = findViewById(R.id.main_other_root);
        UIUtility.handleInsets(
                rootView,
                new UIUtility.InsetConfiguration(
                        UIUtility.InsetUsage.MARGIN,UIUtility.InsetUsage.MARGIN,
                        UIUtility.InsetUsage.MARGIN,UIUtility.InsetUsage.MARGIN
                )
        );
        // setNavigationBarContrastEnforced only exists from Android 10 (Q), so older versions skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Window w = getWindow();
            w.setNavigationBarContrastEnforced(true);
        }
    }

    /**
     * Pages are added in this order: settings at position 0, account at 1, information at 2.
     */
    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());

        if (viewPager != null) {
            adapter.addFragment(otherSettingsFragment = new OtherSettingsFragment(),getString(R.string.string_others_settings));
            adapter.addFragment(otherAccountFragment = new OtherAccountFragment(),getString(R.string.string_others_account));
            adapter.addFragment(otherDetailsFragment = new OtherDetailsFragment(),getString(R.string.string_others_information));
            viewPager.setAdapter(adapter);
            // A limit of 3 covers every other page, so all three fragments keep their views when
            // tabs are switched.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two parallel lists that addFragment keeps aligned, so index i gives both the fragment and
     * its title. A position at or above getCount throws IndexOutOfBoundsException.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels the alarm first, then closes this screen, then calls exit(false) on the main
     * activity instance.
     */
    private DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            AlarmManager alarm = (AlarmManager) OtherActivity.this.getSystemService(ALARM_SERVICE);
            // cancel removes only alarms whose PendingIntent matches this one, meaning the same
            // request code 1 and an equal intent targeting AliveReceiver.
            PendingIntent pending = PendingIntent.getBroadcast(OtherActivity.this, 1, new Intent(OtherActivity.this, AliveReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            alarm.cancel(pending);
            OtherActivity.this.finish();
            MainActivityNew.instance().exit(false);
        }
    };

    public void onExitPressed() {

        // Not cancelable, so back or an outside touch does not dismiss it; the negative button has
        // a null listener and just closes the dialog.
        new AlertDialog.Builder(OtherActivity.this)
                .setMessage(R.string.string_confirm_exit)
                .setCancelable(false)
                .setPositiveButton(R.string.string_button_ok, exitDialogListener)
                .setNegativeButton(R.string.string_button_cancel, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Exit shows a confirmation, while back just finishes this activity.
        if (id == R.id.main_other_exit_top) {
            onExitPressed();
        } else if(id == R.id.other_back_btt) {
            finish();
        }
    }
}
