/*
 * Holds a user's profile fields, which Firebase fills through the empty constructor.
 */
package com.peldabex.model;

/**
 * A user's profile, stored whole under "users/<uid>".
 */
public class User {
    public String name;
    public String email;
    public String mobile;
    public String photo;
    public String uhid;
    public String emergencyNo;
    public String age;
    public String gender;
    public String weight;

    public User() {
    }

    /**
     * Only the sign-up details are set here; uhid, emergencyNo, age, gender and weight stay null.
     */
    public User(String name, String email, String mobile, String photo) {
        this.name = name;
        this.email = email;
        this.mobile = mobile;
        this.photo = photo;
    }
}
