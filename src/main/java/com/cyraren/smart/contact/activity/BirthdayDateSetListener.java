/*
 * Stores the date chosen in the picker dialog on the activity, then asks the activity to submit
 * the birthday.
 */
package com.cyraren.smart.contact.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

/**
 * 选择生日
 */
class BirthdayDateSetListener implements DatePickerDialog.OnDateSetListener {
    final UserProfileSettingActivity activity;

    BirthdayDateSetListener(UserProfileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        activity.birthYear = year;
        // DatePickerDialog gives a zero-based month, so January is 0; it is stored as given.
        activity.birthMonth = monthOfYear;
        activity.birthDay = dayOfMonth;
        activity.submitBirthday();
    }
}
