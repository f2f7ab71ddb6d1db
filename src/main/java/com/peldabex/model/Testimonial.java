/*
 * Holds one patient story. Firebase reads it through the public fields and empty constructor, and
 * toMap writes it back with keys equal to the field names. id matches the story's node, and uid
 * links the story to a user.
 */
package com.peldabex.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A patient's story, stored under "testimonial/<id>"; uid is its author's.
 */
public class Testimonial {
    public String id;
    public String uid;
    public String patientName;
    public String title;
    public String story;

    public Testimonial() {
    }

    public Testimonial(String id, String uid, String patientName, String title, String story) {
        this.id = id;
        this.uid = uid;
        this.patientName = patientName;
        this.title = title;
        this.story = story;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("uid", uid);
        result.put("patientName", patientName);
        result.put("title", title);
        result.put("story", story);
        return result;
    }
}
