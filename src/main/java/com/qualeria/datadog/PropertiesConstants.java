/*
 * Holds the property key names that EntitlementReporter reads from the context Properties to
 * decrypt the API key and build URLs.
 */
package com.qualeria.datadog;

public interface PropertiesConstants {

  public static final String PRESIGNED_API_KEY = "presignedApiKey";
  public static final String DECRYPT_KEY = "decryptKey";
  public static final String LICENCE_PATH = "licenseUrl";
  public static final String ENTITLEMENT_PATH = "entitlementUrl";
  public static final String ORGS_PATH = "anypointOrganizationsPath";

}
