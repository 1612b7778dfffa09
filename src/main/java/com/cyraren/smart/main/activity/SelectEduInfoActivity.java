/*
 * Five-step wizard in which stepViews and STEP_TITLES are both indexed by step: province list,
 * school list, year tabs, level tabs and confirm panel. The choices land in package-visible fields
 * that listener classes in this package fill, and the last step shows them as a summary. onCreate
 * fills six years and three levels, shows step 0 with a progress dialog, and queries provinces
 * through ProvinceCallback. Steps change through showStep, which clamps to the first and last
 * step.
 */
package com.cyraren.smart.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyraren.smart.R;
import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Education wizard: province (loaded from the server), school, entry year, level, then confirm
 * and submit. Back goes one step back, or leaves at the first step.
 */
public class SelectEduInfoActivity extends Activity {
    /**
     * Needs one entry per element of stepViews, since both are indexed by step.
     */
    private static final int[] STEP_TITLES = {R.string.edu_select_province, R.string.edu_select_school,
            R.string.edu_select_year, R.string.edu_select_level, R.string.edu_confirm};

    int step;
    /**
     * The adapters are backed by these raw lists, so callers fill them in place and then notify
     * the adapter.
     */
    final List provinces = new ArrayList();
    ArrayAdapter provinceAdapter;
    String provinceName;
    final List schools = new ArrayList();
    ArrayAdapter schoolAdapter;
    String schoolName;
    Callbacks.ResultCallback schoolCallback;
    String year;
    /**
     * Six entries, one for each of the six year tabs.
     */
    final String[] yearOptions = new String[6];
    String level;
    String[] levelOptions;

    private View[] stepViews;
    private TextView titleView;
    private TextView summaryView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectEduInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_edu_info);
        titleView = (TextView) findViewById(R.id.edu_title);
        summaryView = (TextView) findViewById(R.id.edu_summary);
        ListView provinceList = (ListView) findViewById(R.id.edu_province_list);
        ListView schoolList = (ListView) findViewById(R.id.edu_school_list);
        stepViews = new View[]{provinceList, schoolList, findViewById(R.id.edu_year_tabs),
                findViewById(R.id.edu_level_tabs), findViewById(R.id.edu_confirm_panel)};

        provinceAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, provinces);
        provinceList.setAdapter(provinceAdapter);
        provinceList.setOnItemClickListener(new ProvinceClickListener(this));
        schoolAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, schools);
        schoolList.setAdapter(schoolAdapter);
        schoolList.setOnItemClickListener(new SchoolClickListener(this));
        schoolCallback = new SchoolCallback(this);

        // Entry years: this year and the five before it.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int[] yearIds = {R.id.edu_year_0, R.id.edu_year_1, R.id.edu_year_2, R.id.edu_year_3, R.id.edu_year_4, R.id.edu_year_5};
        TextView[] yearTabs = new TextView[yearIds.length];
        for (int i = 0; i < yearIds.length; i++) {
            // If the current year is Y, the tabs read Y, Y-1 and so on down to Y-5.
            yearOptions[i] = String.valueOf(thisYear - i);
            yearTabs[i] = (TextView) findViewById(yearIds[i]);
            yearTabs[i].setText(yearOptions[i]);
        }
        // Each row of tabs shares one listener, which gets the whole tab array.
        ProvinceTabClickListener yearListener = new ProvinceTabClickListener(this, yearTabs);
        for (TextView tab : yearTabs) {
            tab.setOnClickListener(yearListener);
        }

        // The array resource needs at least three entries, or the loop below reads past its end.
        levelOptions = getResources().getStringArray(R.array.edu_levels);
        int[] levelIds = {R.id.edu_level_0, R.id.edu_level_1, R.id.edu_level_2};
        TextView[] levelTabs = new TextView[levelIds.length];
        for (int i = 0; i < levelIds.length; i++) {
            levelTabs[i] = (TextView) findViewById(levelIds[i]);
            levelTabs[i].setText(levelOptions[i]);
        }
        TabClickListener levelListener = new TabClickListener(this, levelTabs);
        for (TextView tab : levelTabs) {
            tab.setOnClickListener(levelListener);
        }

        findViewById(R.id.edu_back).setOnClickListener(new EduBackClickListener(this));
        findViewById(R.id.edu_submit).setOnClickListener(new ConfirmEduInfoListener(this));
        showCurrentStep();

        DialogMaker.showProgressDialog(this, "");
        JoyCommClient2.getInstance().queryProvinces(SessionConfig.getAccount(), SessionConfig.getToken(), new ProvinceCallback(this));
    }

    void showStep(boolean forward) {
        // The result is clamped to 0..4, so going back at step 0 stays at 0 and going forward at
        // step 4 stays at 4.
        step = Math.max(0, Math.min(stepViews.length - 1, step + (forward ? 1 : -1)));
        showCurrentStep();
    }

    private void showCurrentStep() {
        for (int i = 0; i < stepViews.length; i++) {
            stepViews[i].setVisibility(i == step ? View.VISIBLE : View.GONE);
        }
        titleView.setText(STEP_TITLES[step]);
        // The summary is built only on the confirm step; a choice not yet made shows as null.
        if (step == stepViews.length - 1) {
            summaryView.setText(provinceName + " " + schoolName + "\n" + year + " " + level);
        }
    }
}
