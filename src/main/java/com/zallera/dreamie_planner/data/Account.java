package com.zallera.dreamie_planner.data;

public class Account {
    public long accountId;

    private String email, displayName;

    private Boolean signedIn;

    /**
     * May return null, unlike getDisplayName, which returns "" when unset.
     */
    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public Boolean getSignedIn() {
        return signedIn == null ? false : signedIn;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }
}
