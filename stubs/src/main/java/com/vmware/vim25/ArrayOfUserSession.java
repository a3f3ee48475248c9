// Stands in for the vSphere web-services bindings (vim25): the ArrayOfUserSession data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfUserSession {
    List<UserSession> userSession;

    public List<UserSession> getUserSession() { if (userSession == null) userSession = new ArrayList<UserSession>(); return userSession; }
}
