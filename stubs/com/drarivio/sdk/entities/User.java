// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * A platform user. The profile form reads and writes these fields by name (reflection), so their
 * names are the profile field names; optinPush is deliberately not a field (the device's push state).
 */
public class User {
    public enum GenderType { MALE, FEMALE }

    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String companyName;
    private String email;
    private String phone;
    private Integer age;
    private GenderType gender;
    private String postalCode;
    private boolean optinEmail;
    private boolean optinPhone;
    private String locationId;
    private long merchantId;
    private Map<String, String> params = new HashMap<>();

    public String getUsername() { return username; }

    public GenderType getGender() { return gender; }

    public String getLocationId() { return locationId; }

    public long getMerchantId() { return merchantId; }

    /** Never null. */
    public Map<String, String> getParams() { return params; }
}
