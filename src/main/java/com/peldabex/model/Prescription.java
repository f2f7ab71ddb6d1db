/*
 * Holds a prescription's appointment date, the details of its doctor and its reminder settings,
 * plus an in-memory list of its medicines. Firebase fills the public fields through the empty
 * constructor. The medicine list is filled afterwards through setMedicineList, as
 * MyPrescriptionsActivity does once it has read the medicine groups. toMap writes the nine stored
 * fields back under keys equal to their names.
 */
package com.peldabex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A prescription, stored under "user-prescription/<uid>/<id>". Its medicines live apart, under
 * "user-medicine/<uid>/<id>", so the medicine list is not part of toMap().
 */
public class Prescription {
    public String id;
    public String appointmentDate;
    public String doctorId;
    public String doctorName;
    public String doctorMobileNo;
    public String doctorEmail;
    public String doctorSpecialization;
    public boolean reminder;
    public List<String> reminderTiming;
    /**
     * Starts empty, so a prescription whose medicines were never set returns an empty list rather
     * than null.
     */
    private List<Medicine> medicineList = new ArrayList<>();

    public Prescription() {
    }

    public Prescription(String id, String appointmentDate, String doctorId, String doctorName,
                        String doctorMobileNo, String doctorEmail, String doctorSpecialization,
                        boolean reminder, List<String> reminderTiming) {
        this.id = id;
        this.appointmentDate = appointmentDate;
        this.doctorId = doctorId;
        this.doctorName = doctorName;
        this.doctorMobileNo = doctorMobileNo;
        this.doctorEmail = doctorEmail;
        this.doctorSpecialization = doctorSpecialization;
        this.reminder = reminder;
        this.reminderTiming = reminderTiming;
    }

    public List<Medicine> getMedicineList() {
        return medicineList;
    }

    /**
     * Keeps the given list itself, so the caller and the prescription share one list.
     */
    public void setMedicineList(List<Medicine> medicineList) {
        this.medicineList = medicineList;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("appointmentDate", appointmentDate);
        result.put("doctorId", doctorId);
        result.put("doctorName", doctorName);
        result.put("doctorMobileNo", doctorMobileNo);
        result.put("doctorEmail", doctorEmail);
        result.put("doctorSpecialization", doctorSpecialization);
        result.put("reminder", reminder);
        result.put("reminderTiming", reminderTiming);
        return result;
    }
}
