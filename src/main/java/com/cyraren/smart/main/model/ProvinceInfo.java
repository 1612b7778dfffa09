package com.cyraren.smart.main.model;

/**
 * A province as the server lists it for the education wizard.
 */
public class ProvinceInfo {
    private final String province_id;
    private final String province_name;

    public ProvinceInfo(String province_id, String province_name) {
        this.province_id = province_id;
        this.province_name = province_name;
    }

    public String getProvince_id() {
        return province_id;
    }

    public String getProvince_name() {
        return province_name;
    }

    @Override
    public String toString() {
        return province_name;
    }
}
