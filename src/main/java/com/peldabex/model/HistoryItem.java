/*
 * Holds one seizure entry for the database. It is read by field name through the empty constructor
 * and written through toMap, which uses the same five keys.
 */
package com.peldabex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A seizure entry, stored under "user-history/<uid>/<id>". date is "yyyy-MM-dd HH:mm:ss".
 */
public class HistoryItem {
    public String id;
    public String date;
    public String detail;
    public String remarks;
    public boolean attack;

    public HistoryItem() {
    }

    /**
     * attack isn't a parameter: it stays false unless set afterwards, and toMap then writes false.
     */
    public HistoryItem(String id, String date, String detail, String remarks) {
        this.id = id;
        this.date = date;
        this.detail = detail;
        this.remarks = remarks;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("date", date);
        result.put("detail", detail);
        result.put("remarks", remarks);
        result.put("attack", attack);
        return result;
    }
}
