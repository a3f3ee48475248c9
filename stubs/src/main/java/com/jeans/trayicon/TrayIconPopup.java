// Stands in for the Windows tray-icon library (com.jeans.trayicon), which needs a Windows desktop
// and its native library: a plain stand-in that keeps what the agent sets (icon, tool tip, menu,
// listeners) and shows nothing, so the code around it runs.
package com.jeans.trayicon;

import java.util.ArrayList;
import java.util.List;

public class TrayIconPopup {

    private final List<TrayIconPopupItem> items = new ArrayList<>();

    public void addMenuItem(TrayIconPopupItem item) {
        items.add(item);
    }
}
