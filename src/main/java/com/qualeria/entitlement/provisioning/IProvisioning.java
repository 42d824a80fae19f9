/*
 * Contract for checking whether a context's config holds a customer key and for obtaining one from
 * a provisioning service.
 */
package com.qualeria.entitlement.provisioning;

import com.qualeria.entitlement.provisioning.exceptions.CustomerProvisioningException;
import com.qualeria.readers.IRemoteMetricReaderContext;

public interface IProvisioning {

	boolean checkCustomerKeyConfigured(IRemoteMetricReaderContext rmrc);

	String provisionCustomer(IRemoteMetricReaderContext context) throws CustomerProvisioningException;
		
}
