// Stand-in for the school platform's signed-in user record (com.zalnerex.provider, the platform's
// user provider app): the fields the app reads, filled by Gson from the stored user.
package com.zalnerex.provider.core.dto;

import java.util.List;

public class CPVDUser {
    private long userId;
    private int schoolId;
    private String username;
    private String accessToken;
    private int environment;
    private List<String> roles;
    private String schoolName;

    public long getUserId() { return userId; }

    public int getSchoolId() { return schoolId; }

    public String getUsername() { return username; }

    public String getAccessToken() { return accessToken; }

    public int getEnvironment() { return environment; }

    public List<String> getRoles() { return roles; }

    public String getSchoolName() { return schoolName; }

    @Override
    public String toString() {
        return "CPVDUser{userId=" + userId + ", schoolId=" + schoolId + ", username=" + username
                + ", environment=" + environment + ", roles=" + roles + ", schoolName=" + schoolName + "}";
    }
}
