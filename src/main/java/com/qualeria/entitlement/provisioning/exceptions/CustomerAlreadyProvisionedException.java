/*
 * Subtype raised when the provisioning service answers 400, so callers can catch it apart from
 * other provisioning failures.
 */
package com.qualeria.entitlement.provisioning.exceptions;

public class CustomerAlreadyProvisionedException extends CustomerProvisioningException {

	private static final long serialVersionUID = 1L;

	public CustomerAlreadyProvisionedException(String orgId, Throwable ex) {
        super(orgId, "Customer Already Provisioned", ex);
    }
}
