/*
 * On each interval notification, uploads an organization's Anypoint entitlement document to a
 * presigned location. execute decrypts the presigned-URL API key, fetches the entitlement stream
 * through AnypointRetriever, obtains presigned upload fields from PresignedURL using the config's
 * customer_key, and hands both streams to Logger. Logger reads the presigned response to build the
 * form and then sends the entitlement stream as the file part.
 */
package com.qualeria.entitlement.reporter;

import com.google.gson.JsonObject;
import com.qualeria.cryptography.Symmetric;
import com.qualeria.datadog.PropertiesConstants;
import com.qualeria.entitlement.reporter.exceptions.EntitlementReporterException;
import com.qualeria.entitlement.reporter.exceptions.InvalidLicenseException;
import com.qualeria.interval.IIntervalObserver;
import com.qualeria.readers.RemoteMetricReaderContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class EntitlementReporter implements IIntervalObserver {

	public void execute(RemoteMetricReaderContext context) throws EntitlementReporterException, IOException, InvalidLicenseException {
		JsonObject config = context.getConfig();
        JsonObject hosts = config.get("hosts").getAsJsonObject();
        String orgId = config.get("org_id").getAsString();

		AnypointRetriever retriever = new AnypointRetriever();
		Properties props = context.getProperties();
		String apiKey;
        try {
            // Decryption failures are wrapped with the org id before any network call is made.
            apiKey = Symmetric.decryptAES(props.getProperty(PropertiesConstants.PRESIGNED_API_KEY), props.getProperty(PropertiesConstants.DECRYPT_KEY).toCharArray());
        }
        catch(Exception ex) {
        	throw new EntitlementReporterException(orgId, ex);
        }
		
		String fullEntitlementUrl = createEntitlementUrl(hosts, props);
		

		InputStream entitlement = retriever.call(context.getAuth(), orgId, fullEntitlementUrl);
		
		PresignedURL url = new PresignedURL();
		// customer_key has to be present in config; if the member is missing, get returns null and
		// this line throws.
		InputStream urlBody = url.call(orgId, apiKey,  
				config.get("customer_key").getAsString(), 
				props.getProperty(PropertiesConstants.LICENCE_PATH));
		
		Logger writer = new Logger();
		writer.write(entitlement, urlBody, orgId);
	}

	@Override
	public void notifyMe(Object event) throws EntitlementReporterException, IOException, InvalidLicenseException {
		this.execute((RemoteMetricReaderContext)event);		
	}

	/**
	 * Host and path are joined by plain concatenation, so any separator between them has to come
	 * from the configured values.
	 */
	private String createEntitlementUrl(JsonObject hosts, Properties props) {
		String anypointUrl = hosts.get("anypoint").getAsString();
		String entitlementPath = props.getProperty(PropertiesConstants.ENTITLEMENT_PATH);
		String fullEntitlementUrl = anypointUrl + entitlementPath;
		
		return fullEntitlementUrl;		
	}

}
