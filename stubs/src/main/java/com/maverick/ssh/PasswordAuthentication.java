// Stands in for the password authentication of the commercial SSH client library (com.maverick.*,
// served by no registry).
package com.maverick.ssh;

public class PasswordAuthentication implements SshAuthentication {

    private String username;
    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getMethod() {
        return "password";
    }
}
