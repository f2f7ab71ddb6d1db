/*
 * Holds one medicine of a prescription, with its doses, chosen time slots and date range. Firebase
 * reads it through the public fields and empty constructor. toMap writes it back under keys equal
 * to the field names, with prescriptionId linking it to its prescription.
 */
package com.peldabex.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A prescribed medicine, stored under "user-medicine/<uid>/<prescriptionId>/<id>". Dates are
 * "yyyy-MM-dd"; doseTiming holds the chosen slot labels.
 */
public class Medicine {
    public String id;
    public String prescriptionId;
    public String name;
    public String doses;
    public List<String> doseTiming;
    public String startDate;
    public String endDate;

    public Medicine() {
    }

    public Medicine(String id, String prescriptionId, String name, String doses, List<String> doseTiming,
                    String startDate, String endDate) {
        this.id = id;
        this.prescriptionId = prescriptionId;
        this.name = name;
        this.doses = doses;
        this.doseTiming = doseTiming;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("prescriptionId", prescriptionId);
        result.put("name", name);
        result.put("doses", doses);
        // The list goes into the map as is, so changes to doseTiming made before the map is
        // written show up in it.
        result.put("doseTiming", doseTiming);
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        return result;
    }
}
