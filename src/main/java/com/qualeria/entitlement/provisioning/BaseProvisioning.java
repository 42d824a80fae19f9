/*
 * Default IProvisioning in which both operations throw UnsupportedOperationException, so a
 * subclass has to override whichever one it uses; CustomerProvisioning overrides both.
 */
package com.qualeria.entitlement.provisioning;

import com.qualeria.entitlement.provisioning.exceptions.CustomerProvisioningException;
import com.qualeria.readers.IRemoteMetricReaderContext;

public abstract class BaseProvisioning implements IProvisioning {

	@Override
	public boolean checkCustomerKeyConfigured(IRemoteMetricReaderContext context) {
		throw new UnsupportedOperationException();		
	}

	@Override
	public String provisionCustomer(IRemoteMetricReaderContext context) throws CustomerProvisioningException {
		throw new UnsupportedOperationException();		
	}

}
