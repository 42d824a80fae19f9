/*
 * Checked exception whose message embeds the org id and a reason, e.g. "...for org_id:42. Reason:
 * Customer Already Provisioned".
 */
package com.qualeria.entitlement.provisioning.exceptions;

public class CustomerProvisioningException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomerProvisioningException(String orgId, String msg, Throwable ex) {
        super(String.format("Can't provision a customer key for org_id:%s. Reason: %s", orgId, msg), ex);
    }
}
