/*
 * Plain mutable holder for one policy row, with public fields and no logic. type is a plain
 * String, so nothing ties it to the TYPES constants.
 */
package com.vallavio.model;

/**
 * One organization policy: a named value of a policy type for an identity, as stored in the
 * NccContent.Policy table.
 */
public class Policy {

    /**
     * The policy groups of the server's organization-policy JSON. Each constant's toString() is
     * the group's key: "mobile" holds enforce-pin-mobile and enforce-secure-view-mobile,
     * "identity" holds use-corporate-identity-as-default.
     */
    public enum TYPES {
        mobile, identity
    }

    public int id;
    public String identityID;
    public String version;
    public String type;
    public String name;
    public String value;
    public boolean override;

    public Policy() {
    }
}
