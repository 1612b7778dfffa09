package com.cyraren.smart.main.model;

/**
 * A school of one province, as the server lists it for the education wizard.
 */
public class SchoolInfo {
    private final String school_name;

    public SchoolInfo(String school_name) {
        this.school_name = school_name;
    }

    public String getSchool_name() {
        return school_name;
    }

    @Override
    public String toString() {
        return school_name;
    }
}
