// Stands in for the vSphere web-services bindings (vim25): the TaskDescription data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class TaskDescription {
    List<ElementDescription> methodInfo;

    public List<ElementDescription> getMethodInfo() { if (methodInfo == null) methodInfo = new ArrayList<ElementDescription>(); return methodInfo; }
}
