// Stands in for the vSphere web-services bindings (vim25): the RetrieveResult data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class RetrieveResult {
    String token;
    List<ObjectContent> objects;

    public String getToken() { return token; }
    public List<ObjectContent> getObjects() { if (objects == null) objects = new ArrayList<ObjectContent>(); return objects; }
}
