// Stands in for the Siebel Java data bean (com.siebel.data), which no registry serves and which the
// Siebel collectors load by name. There is no Siebel enterprise here: the bean answers from a JSON
// data file named by the system property siebel.data, read at login:
//   {"connect": "<the connect string of the enterprise>", "user": "..", "password": "..",
//    "<business object>": {"<business component>": [{"<field>": "<value>", ..}, ..]}}
// login refuses another connect string (no connection) or another user or password (login failed);
// business objects are only handed out after a login, and logoff ends it.
package com.siebel.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class SiebelDataBean {

    private JSONObject enterprise;

    public boolean login(String connectString, String user, String password) throws IOException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("siebel.data"))), StandardCharsets.UTF_8));
        if (!data.getString("connect").equals(connectString)) {
            throw new IOException("No connection to a Siebel enterprise at " + connectString);
        }
        if (!data.getString("user").equals(user) || !data.getString("password").equals(password)) {
            throw new SecurityException("Login failed for user " + user + ": wrong user name or password");
        }
        enterprise = data;
        return true;
    }

    public boolean logoff() {
        enterprise = null;
        return true;
    }

    public SiebelBusObject getBusObject(String name) {
        if (enterprise == null) {
            throw new IllegalStateException("Not logged in");
        }
        return new SiebelBusObject(enterprise.optJSONObject(name) == null ? new JSONObject() : enterprise.getJSONObject(name));
    }
}
