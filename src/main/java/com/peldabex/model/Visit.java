/*
 * Holds one doctor visit: its time, the details of its doctor, two flags and the list of photo
 * URLs. Firebase fills the public fields through the empty constructor. toMap writes all ten
 * fields back under keys equal to their names, so renaming a field means changing its key too.
 */
package com.peldabex.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A doctor visit, stored under "user-visit/<uid>/<id>". date is "yyyy-MM-dd HH:mm:ss"; photos are
 * download URLs. The photos list is kept by reference, in the object and in toMap().
 */
public class Visit {
    public String id;
    public String date;
    public String doctorId;
    public String doctorName;
    public String doctorMobileNo;
    public String doctorEmail;
    public String doctorSpecialization;
    public boolean reminder;
    public boolean prescription;
    public List<String> photos;

    public Visit() {
    }

    public Visit(String id, String date, String doctorId, String doctorName, String doctorMobileNo,
                 String doctorEmail, String doctorSpecialization, boolean reminder, boolean prescription,
                 List<String> photos) {
        this.id = id;
        this.date = date;
        this.doctorId = doctorId;
        this.doctorName = doctorName;
        this.doctorMobileNo = doctorMobileNo;
        this.doctorEmail = doctorEmail;
        this.doctorSpecialization = doctorSpecialization;
        this.reminder = reminder;
        this.prescription = prescription;
        this.photos = photos;
    }

    /**
     * A field left null goes into the map as null, which updateChildren would treat as a delete of
     * that key if the map is passed to it.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("date", date);
        result.put("doctorId", doctorId);
        result.put("doctorName", doctorName);
        result.put("doctorMobileNo", doctorMobileNo);
        result.put("doctorEmail", doctorEmail);
        result.put("doctorSpecialization", doctorSpecialization);
        result.put("reminder", reminder);
        result.put("prescription", prescription);
        result.put("photos", photos);
        return result;
    }
}
