/*
 * Wraps a JWT string, which is null when no token is stored.
 */
package de.vmapit.portal.dto;

public class JwtToken {
    private String token;

    public JwtToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
