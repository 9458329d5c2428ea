/*
 * Maps each license tier to the lowercase string used for it.
 */
package com.renvevex.libballyhooj.client.models;

public enum  LicenseType {
  TEAM("team"),
  EXPERT("expert"),
  DEVICE("device");

  private final String licenseString;

  private LicenseType (String licenseString) {
    this.licenseString = licenseString;
  }

  public String getLicenseString() {
    return this.licenseString;
  }

  /**
   * Matching ignores case, so "Team" gives TEAM. A null or unknown string, for example "pro",
   * falls through to EXPERT instead of failing.
   */
  public static LicenseType fromString(String licenseString) {
    for (LicenseType type : LicenseType.values()) {
      if (type.getLicenseString().equalsIgnoreCase(licenseString)) {
        return type;
      }
    }

    // by default return Expert License
    return EXPERT;
  }
}
