/*
 * Stored device credentials: a connect token plus a web token, both fixed at construction.
 */
package de.vmapit.portal.dto;

public class DeviceInfo {
    private String connectToken;
    private WebToken webToken;

    public DeviceInfo(String connectToken, WebToken webToken) {
        this.connectToken = connectToken;
        this.webToken = webToken;
    }

    public String getConnectToken() {
        return connectToken;
    }

    public WebToken getWebToken() {
        return webToken;
    }
}
