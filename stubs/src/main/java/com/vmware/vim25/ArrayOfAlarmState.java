// Stands in for the vSphere web-services bindings (vim25): the ArrayOfAlarmState data object.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfAlarmState {
    List<AlarmState> alarmState;

    public List<AlarmState> getAlarmState() { if (alarmState == null) alarmState = new ArrayList<AlarmState>(); return alarmState; }
}
