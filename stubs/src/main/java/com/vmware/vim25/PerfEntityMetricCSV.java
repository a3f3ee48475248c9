// Stands in for the vSphere web-services bindings (vim25): the PerfEntityMetricCSV data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PerfEntityMetricCSV extends PerfEntityMetricBase {
    String sampleInfoCSV;
    List<PerfMetricSeriesCSV> value;

    public String getSampleInfoCSV() { return sampleInfoCSV; }
    public List<PerfMetricSeriesCSV> getValue() { if (value == null) value = new ArrayList<PerfMetricSeriesCSV>(); return value; }
}
