package com.bravano.vvportal.interfaces;

/**
 * Results of the date, gender and province picker dialogs.
 */
public interface OnPickerFinishClickListener {

    /**
     * @param date "yyyy-MM-d"
     */
    void onDatePickerFinishClick(String date);

    void onGenderPickerFinishClick(String gender);

    void onProvincePickerFinishClick(String province);
}
