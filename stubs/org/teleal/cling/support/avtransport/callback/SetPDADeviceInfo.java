/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the AVTransport
 * action callback SetPDADeviceInfo, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.avtransport.callback;

import com.android.wiimu.model.pda.LWAAccountParam;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * Vendor action: hands the speaker its cloud IoT client configuration.
 * The outputs are read from the invocation in success(...), which does nothing here.
 */
public abstract class SetPDADeviceInfo extends ActionCallback {

    public SetPDADeviceInfo(Service service, String clientUuid, String endpoint, String certificatePem,
            String privateKey, String authorization) {
        super(ActionInvocations.of(service, "SetPDADeviceInfo",
                "InstanceID", ActionInvocations.INSTANCE_ID, "ClientUUID", clientUuid, "Endpoint", endpoint,
                "CertificatePem", certificatePem, "PrivateKey", privateKey, "Authorization", authorization));
    }

    public SetPDADeviceInfo(Service service, LWAAccountParam param) {
        this(service, param.getClientUuid(), param.getEndpoint(), param.getCertificatePem(), param.getPrivateKey(),
                param.getAuthorization());
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
