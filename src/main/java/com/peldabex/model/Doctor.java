/*
 * Holds one doctor's contact details and specialization for the database. Firebase builds it from
 * a snapshot by field name through the public fields and empty constructor. toMap writes the same
 * five keys back, so each key must stay equal to its field's name.
 */
package com.peldabex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A doctor, stored under "user-doctor/<uid>/<id>" or in the "default-doctor" list.
 */
public class Doctor {
    public String id;
    public String name;
    public String mobileNo;
    public String email;
    public String specialization;

    public Doctor() {
    }

    public Doctor(String id, String name, String mobileNo, String email, String specialization) {
        this.id = id;
        this.name = name;
        this.mobileNo = mobileNo;
        this.email = email;
        this.specialization = specialization;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("name", name);
        result.put("mobileNo", mobileNo);
        result.put("email", email);
        result.put("specialization", specialization);
        return result;
    }
}
