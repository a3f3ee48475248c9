// Stands in for a Siebel property set of the data bean (com.siebel.data), which no registry serves:
// the names of the fields to activate on a business component.
package com.siebel.data;

import java.util.LinkedHashSet;
import java.util.Set;

public class SiebelPropertySet {

    final Set<String> names = new LinkedHashSet<String>();

    public void setProperty(String name) {
        names.add(name);
    }
}
