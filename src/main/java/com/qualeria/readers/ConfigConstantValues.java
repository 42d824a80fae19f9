/*
 * Key names used when reading values from the JSON configuration.
 */
package com.qualeria.readers;

public interface ConfigConstantValues {
	String HOSTS = "hosts";
	String HOSTS_ANYPOINT = "anypoint";
	String ORGID = "org_id";
	String CUSTOMER_KEY = "customer_key";
}
