// Stands in for the Windows tray-icon library (com.jeans.trayicon), which needs a Windows desktop
// and its native library: a plain stand-in that keeps what the agent sets (icon, tool tip, menu,
// listeners) and shows nothing, so the code around it runs.
// An entry of the tray menu.
package com.jeans.trayicon;

public interface TrayIconPopupItem {
}
