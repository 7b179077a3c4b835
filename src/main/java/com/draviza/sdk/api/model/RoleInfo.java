/*
 * Immutable holder whose four values are fixed in the constructor; submitRoleData passes empty
 * strings for missing values, so those getters never return null.
 */
package com.draviza.sdk.api.model;

/**
 * The role that submitRoleData stores for payments that carry none.
 */
public class RoleInfo {
    private final String roleId;
    private final String roleName;
    private final String zoneId;
    private final String zoneName;

    /**
     * Argument order is role id, role name, zone id, zone name; all four are strings, so a swap
     * still compiles.
     */
    public RoleInfo(String roleId, String roleName, String zoneId, String zoneName) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.zoneId = zoneId;
        this.zoneName = zoneName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }
}
