// Stands in for the Windows tray-icon library (com.jeans.trayicon), which needs a Windows desktop
// and its native library: a plain stand-in that keeps what the agent sets (icon, tool tip, menu,
// listeners) and shows nothing, so the code around it runs.
package com.jeans.trayicon;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WindowsTrayIcon {

    /**
     * Names of the tray applications started in this process.
     */
    private static final Set<String> RUNNING = new HashSet<>();

    private Image image;
    private int width;
    private int height;
    private String toolTipText;
    private TrayIconPopup popup;
    private boolean visible;
    private final List<ActionListener> actionListeners = new ArrayList<>();
    private final List<MouseListener> mouseListeners = new ArrayList<>();

    public static synchronized boolean isRunning(String applicationName) {
        return RUNNING.contains(applicationName);
    }

    public static synchronized void initTrayIcon(String applicationName) {
        RUNNING.add(applicationName);
    }

    public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException, InterruptedException {
        setImage(image, width, height);
    }

    public void setImage(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }

    public void setPopup(TrayIconPopup popup) {
        this.popup = popup;
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public void addMouseListener(MouseListener listener) {
        mouseListeners.add(listener);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Keeps the icon through an Explorer restart on Windows; nothing to keep here.
     */
    public void keepAlive() {
    }

    public void showBalloon(String message, String title, int timeout, int flags) throws TrayIconException {
        System.out.println("[tray] " + title + ": " + message);
    }

    public void freeIcon() {
        visible = false;
    }

    public void cleanUp() {
        synchronized (WindowsTrayIcon.class) {
            RUNNING.clear();
        }
    }
}
