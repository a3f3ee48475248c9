// Stands in for the vSphere web-services bindings (vim25): the MethodFault data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class MethodFault {
    LocalizedMethodFault faultCause;
    List<LocalizableMessage> faultMessage;

    public LocalizedMethodFault getFaultCause() { return faultCause; }
    public List<LocalizableMessage> getFaultMessage() { if (faultMessage == null) faultMessage = new ArrayList<LocalizableMessage>(); return faultMessage; }
}
