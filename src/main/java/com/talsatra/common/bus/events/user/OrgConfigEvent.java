/*
 * Bus event wrapping an OrganizationConfigurationResponse. Unlike the other wrappers here, the
 * response can be replaced after construction through setResponse, so subscribers holding the same
 * event see the change.
 */
package com.talsatra.common.bus.events.user;

import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;

public class OrgConfigEvent {

    private OrganizationConfigurationResponse response;

    public OrgConfigEvent(OrganizationConfigurationResponse response) {
        this.response = response;
    }

    public OrganizationConfigurationResponse getResponse() {
        return this.response;
    }

    public void setResponse(OrganizationConfigurationResponse response) {
        this.response = response;
    }
}
