/*
 * Wraps one web token value, which is fixed at construction; DeviceInfo carries it.
 */
package de.vmapit.portal.dto;

public class WebToken {
    private String tokenValue;

    public WebToken(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public String getTokenValue() {
        return tokenValue;
    }
}
