// Stands in for the Windows tray-icon library (com.jeans.trayicon), which needs a Windows desktop
// and its native library: a plain stand-in that keeps what the agent sets (icon, tool tip, menu,
// listeners) and shows nothing, so the code around it runs.
package com.jeans.trayicon;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class TrayIconPopupSimpleItem implements TrayIconPopupItem {

    private final String name;
    private boolean enabled = true;
    private final List<ActionListener> listeners = new ArrayList<>();

    public TrayIconPopupSimpleItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }
}
