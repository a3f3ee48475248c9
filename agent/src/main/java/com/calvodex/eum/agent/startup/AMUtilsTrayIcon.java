package com.calvodex.eum.agent.startup;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSeparator;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.LaunchWebConsole;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.PropertyResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * Shows the agent's icon in the Windows system tray.
 * The menu names and tooltip details are read from the files
 * under the conf folder. The popup menu lets the user open the
 * web console, shut down the agent or view the About dialog.
 * This is achieved by adding listeners to the menu items.
 */

public class AMUtilsTrayIcon {

  private String fileName  = "TrayIcon";
  private static PropertyResourceBundle resourceBundle = null;
  private static PropertyResourceBundle resourceBundle2 = null;
  private static String application_name = null;
  private static String stop_eum_menuname = null;
  private static String about_eum_menuname = null;
  private static String webconsole_eum_menuname = null;
  /**
   * Images resolve against "./images/" in the working directory. Toolkit.getImage loads lazily, so
   * a missing file does not throw here.
   */
  private static final Image START_EUM_LOGO = loadImage("icon_startup.gif");
  private static final Image STOP_AM_LOGO = loadImage("icon_svr_stopping.gif");
  private static final Image STARTING_AM_LOGO = loadImage("icon_svr_starting.gif");

  /**
   * This invisible frame owns the About dialog and supplies its window icon.
   */
  private static final JFrame DUMMY_FRAME = new JFrame();
  protected boolean isServerRunning;

  private static WindowsTrayIcon eumTrayIcon;

  // single shared instance of this class
  private static AMUtilsTrayIcon opcTrayIcon = null;

  private boolean trayIconStatus = false;

  // Aboutus page
  AboutUs aboutUs = null;

  // menu items
  TrayIconPopupSimpleItem stopServerItem = null;         // item for stopping the server
  TrayIconPopupSimpleItem aboutItem = null;              // item for the about page
  TrayIconPopupSimpleItem startWebConsole = null;        // item for startWebConsole


  TrayIconListner til = new TrayIconListner();

  String eumHome = System.getProperty("server.dir");

  Process process = null;


  Socket clientSocket = null;
  ServerSocket serverSocket = null;
  BufferedReader in = null;

  boolean trayIconExit = false;

  public AMUtilsTrayIcon() throws Exception {


  }

  /**
   * This method reads the tray icon and port files from the conf folder
   * and sets the properties related to the menuitems. The properties
   * include the name of the menu items. It sets the image and starts the
   * tray icon in the system tray.
   */

  public boolean setFirstImage() {
    boolean multiple = false;
    FileInputStream fis = null, fis2 = null;
    try {
      // Both files resolve against the working directory, not against server.dir.
      fis = new FileInputStream("."+File.separator+"conf"+File.separator+fileName+".properties");
      resourceBundle = new PropertyResourceBundle(fis);
      fis2 = new FileInputStream("."+File.separator+"conf"+File.separator+"eumPorts.conf");
      resourceBundle2 = new PropertyResourceBundle(fis2);
    } catch (FileNotFoundException foe) {
    	foe.printStackTrace();
    }catch (IOException ioe) {
		ioe.printStackTrace();
	}finally {
    	try {
    		if(fis != null)
    			fis.close();
    		if(fis2 != null)
    			fis2.close();
    	}catch(Exception w){
    		w.printStackTrace();
    	}
    }
    application_name = resourceBundle.getString("ProductName");
    stop_eum_menuname = resourceBundle.getString("Shut Down Server");
    about_eum_menuname = resourceBundle.getString("AboutUs");
    webconsole_eum_menuname = resourceBundle.getString("Start Client");
    startWebConsole = new TrayIconPopupSimpleItem(webconsole_eum_menuname);
    stopServerItem = new TrayIconPopupSimpleItem(stop_eum_menuname);
    aboutItem = new TrayIconPopupSimpleItem(about_eum_menuname);
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      DUMMY_FRAME.setIconImage(loadImage("icon_startup.gif"));
    } catch (Exception cnf) {
    	cnf.printStackTrace();
    }

    // trayIconStatus is private and never set to true in this class, so this block runs on every
    // call.
    if (trayIconStatus == false) {
      int temp = 1;
      // Appends a counter while another tray instance with this name is running. The counter is
      // added to the already-changed name, so "X" becomes "X1", and if that is taken too it
      // becomes "X12". multiple reports whether any rename happened.
      while (WindowsTrayIcon.isRunning(application_name)) {
        application_name = application_name + temp;
        temp++;
        multiple = true;
      }
      WindowsTrayIcon.initTrayIcon(application_name);
      // The hook runs when the JVM exits, including through System.exit in stopServer, and frees
      // the icon through cleanTray.
      Runtime.getRuntime().addShutdownHook(new ShutdownHookTh());
      try {
        // The icon is created with the starting image at 16x16 pixels. serverStarted later swaps
        // in the started image.
        eumTrayIcon = new WindowsTrayIcon(STARTING_AM_LOGO, 16, 16);
      } catch (TrayIconException tie) {
    	tie.printStackTrace();
      } catch (InterruptedException ie) {
    	ie.printStackTrace();
      }
    }
    return multiple;
  }

  /**
   * This method starts the tray icon by add listeners to the icon and
   * to the menu items.
   */

  public void beforeStartAndRun() {
    // This must run first, because it creates eumTrayIcon and the three menu items that makePopup
    // and the listeners use.
    setFirstImage();
    eumTrayIcon.addActionListener(til);
    eumTrayIcon.addMouseListener(til);
    eumTrayIcon.setPopup(makePopup(til));
    StringBuilder toolTipBuilder = new StringBuilder();
    String newLineStr = System.getProperty("line.separator");
    String InsRoot = "";
    String httpport = "";
    // Any missing key or failed call stops the tooltip at that point. Whatever was appended so far
    // is still set below.
    try {
      httpport = resourceBundle2.getString("eum.http.port");
      InsRoot = new File(".").getCanonicalPath();
      toolTipBuilder.append(resourceBundle.getString("CalvoDex")).append(" ").append(resourceBundle.getString("eum"));
      toolTipBuilder.append(newLineStr).append(FormatUtil.getString("eum.version.text")).append(" : ").append(resourceBundle.getString("Version"));
      // The installation directory shown is the parent of the working directory, so "C:\x\agent"
      // shows "C:\x". With no separator, lastIndexOf returns -1 and substring throws.
      toolTipBuilder.append(newLineStr).append(FormatUtil.getString("eum.installdir.text")).append(" : ").append(InsRoot.substring(0, InsRoot.lastIndexOf(File.separator)));
      toolTipBuilder.append(newLineStr).append(FormatUtil.getString("eum.http.text")).append(" : ").append(httpport);
    } catch (Exception e) {
    	e.printStackTrace();
    }
    eumTrayIcon.setToolTipText(toolTipBuilder.toString());
    eumTrayIcon.keepAlive();
    eumTrayIcon.setVisible(true);
    try {
      eumTrayIcon.showBalloon("Initializing Agent Modules.", "CalvoDex End User Monitoring Agent", 300, 200);
    } catch (Exception e) {
    	e.printStackTrace();
    }
    setMenuStatus();
  }

  /**
   * This method is used to create the menu items inside the popup.
   */

  public TrayIconPopup makePopup(ActionListener til) {
    TrayIconPopup popup = new TrayIconPopup();
    startWebConsole.addActionListener(til);
    stopServerItem.addActionListener(til);
    aboutItem.addActionListener(til);

    popup.addMenuItem(startWebConsole);
    popup.addMenuItem(new TrayIconPopupSeparator());
    popup.addMenuItem(stopServerItem);
    popup.addMenuItem(new TrayIconPopupSeparator());
    popup.addMenuItem(aboutItem);
    return popup;
  }

  /**
   * This method enables all the menu items.
   */

  public void setMenuStatus() {
    startWebConsole.setEnabled(true);
    stopServerItem.setEnabled(true);
    aboutItem.setEnabled(true);
  }

  /**
   * This method removes the tray icon from the system tray.
   */

  private void cleanTray() {
    if (eumTrayIcon != null) {
      eumTrayIcon.freeIcon();
      eumTrayIcon.cleanUp();
    }
  }

  /**
   * This method sets the status of the server as
   * "running".
   */

  public void afterStartServer() {
    try {
      eumTrayIcon.setImage(STARTING_AM_LOGO, 16, 16);
      isServerRunning = true;
      setMenuStatus();
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }

  /**
   * This method is used to stop the server. It shows the stopping icon in the
   * system tray, shuts down all modules and exits.
   */

  public void stopServer() {
    try {
      eumTrayIcon.setImage(STOP_AM_LOGO, 16, 16);
      Starter.getInstance().shutDownAllModule();
      // System.exit does not return, so nothing after it runs. The registered shutdown hook then
      // removes the icon.
      System.exit(0);
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }

  /**
   * This method starts the agent through Starter, passing the
   * root directory as the first argument.
   */

  public void startClient() {
    String[] args = new String[2];
    // Only the first argument is filled in, and the second stays null.
    args[0] = System.getProperty("webnms.rootdir");
    try {
      Starter.main( args );
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }

  /**
   * This method loads the named image from the images folder.
   */

  public static Image loadImage(String fileName) {
    return Toolkit.getDefaultToolkit().getImage("./images/" + fileName);
  }

  /**
   * This method is used to set the location of the window.
   */

  public static void centerWindow(Window win) {
    Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The window is centred on the primary screen size. A 400x300 dialog on 1920x1080 lands at
    // (760, 390).
    int x = (scrSize.width - win.getWidth()) / 2;
    int y = (scrSize.height - win.getHeight()) / 2;
    win.setLocation(x, y);
  }

  /**
   * This method besides showing the image in the tray icon, it also sets the status of window at last.
   */

  public void showTrayIcon() {
    beforeStartAndRun();
    // The menu starts enabled with the server marked not running. afterStartServer later sets it
    // to running.
    isServerRunning = false;
    setMenuStatus();
  }

  /**
   * <code>Listener</code> implementation for the tray icon.
   * It deals with both mouse and action events.
   */

  class TrayIconListner implements ActionListener, MouseListener {

    /**
     * This method handles when the menu items in popup is selected.
     * The selected menu item name is compared with the menu names
     * and the corresponding action is taken.
     */

    public void actionPerformed(ActionEvent ae) {
      try {
        Object obj = ae.getSource();
        if (obj instanceof TrayIconPopupSimpleItem) {
          TrayIconPopupSimpleItem menuItem = (TrayIconPopupSimpleItem) obj;
          String menuItemName = menuItem.getName();
          // The dispatch compares the item's text with the names read from TrayIcon.properties. If
          // two keys hold the same text, the first matching branch wins, checked in the order
          // stop, about, console.
          if (menuItemName.equals(stop_eum_menuname)) {
            stopServer();
          } else if (menuItemName.equals(about_eum_menuname)) {
            // Each selection builds a new modal dialog, and show() blocks this handler until the
            // dialog is hidden.
            aboutUs = new AboutUs(DUMMY_FRAME, true);
            centerWindow(aboutUs);
            aboutUs.show();
          } else if (menuItemName.equals(webconsole_eum_menuname)) {
        	LaunchWebConsole.launchEumWeb();  
          }
        }
      } catch (Exception e) {
    	e.printStackTrace();
      }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }
  }


  /**
   * Returns the single instance of this class, creating it on first use.
   */

  public static AMUtilsTrayIcon getInstance() {
    // The constructor does no work. All setup happens in showTrayIcon.
    if (opcTrayIcon == null) {
      try {
        opcTrayIcon = new AMUtilsTrayIcon();
      } catch (Exception e) {
    	e.printStackTrace();
      }
    }
    return opcTrayIcon;
  }

  /**
   * This method creates a reference to the object of the class.
   */

  public static void main(String[] args) {
    try {
      AMUtilsTrayIcon opcTrayIcon = getInstance();
      opcTrayIcon.showTrayIcon();
    } catch (Exception e) {
    	  e.printStackTrace();
    }
  }

  /**
   * This method shows the started icon and the agent ready balloon.
   */

  public static void serverStarted() {
    try {
      // This is static and uses eumTrayIcon, so it works only after beforeStartAndRun has created
      // the icon.
      eumTrayIcon.setImage(START_EUM_LOGO, 16, 16);
      eumTrayIcon.showBalloon(FormatUtil.getString("eum.agentready.text"), resourceBundle.getString("ProductName"), 300, 200);
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }


  /**
   * Shutdown hook that removes the tray icon.
   */

  class ShutdownHookTh extends Thread {
    public void run() {
      try {
        cleanTray();
      } catch (Exception e) {
      }
    }
  }


  /**
   * The implementation of the AboutUs info.
   */

  public class AboutUs extends JDialog implements ActionListener {

    public AboutUs(Frame parent, boolean modal) {
      super(parent, modal);
      initComponents();
      initInfo();
    }

    private void initInfo() {
      // This replaces the icon set in initComponents, and the path resolves against the working
      // directory.
      jButton3.setIcon(new ImageIcon("images" + File.separator + "about.gif"));
      jButton1.addActionListener(this);
      jLabel1.setText(FormatUtil.getString("eum.support.text") + " : " + FormatUtil.getOEMString("support.mail"));
      jLabel2.setText(FormatUtil.getString("eum.website.text") + " : " + FormatUtil.getOEMString("website.url"));
      // This runs after pack() in initComponents, so the dialog size is fixed at 400x300 whatever
      // the packed size was.
      setSize(new Dimension(400, 300));
      setTitle(FormatUtil.getString("eum.aboutus.text"));
    }

    /**
     * Invoked when an action occurs.
     */
    public void actionPerformed(ActionEvent e) {
      // The Close button hides and disposes the dialog, as the window's close box does.
      if (e.getSource() == jButton1) {
        setVisible(false);
        dispose();
      }
    }

    private void initComponents() {
      jPanel1 = new JPanel();
      jPanel2 = new JPanel();
      jButton3 = new JButton();
      jPanel3 = new JPanel();
      jButton1 = new JButton();
      jLabel1 = new JLabel();
      jLabel2 = new JLabel();
      setResizable(false);
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent evt) {
          closeDialog(evt);
        }
      });
      jPanel1.setLayout(new GridBagLayout());
      jPanel1.setBackground(new Color(241, 241, 241));
      jPanel1.setBorder(new BevelBorder(BevelBorder.RAISED));
      jPanel1.setToolTipText("");
      jPanel2.setLayout(new GridBagLayout());
      jPanel2.setBackground(new Color(241, 241, 241));
      jButton3.setIcon(new ImageIcon("C:\\networkutilities\\about.gif"));
      jButton3.setAlignmentY(0.0F);
      jButton3.setBorder(null);
      jButton3.setMargin(new Insets(0, 0, 0, 0));
      jButton3.setRequestFocusEnabled(false);
      jButton3.setRolloverEnabled(false);
      jPanel2.add(jButton3, new GridBagConstraints());
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      jPanel1.add(jPanel2, gridBagConstraints);
      jPanel3.setLayout(new GridBagLayout());
      jPanel3.setBackground(new Color(241, 241, 241));
      jButton1.setBackground(new Color(241, 241, 241));
      jButton1.setMnemonic('c');
      jButton1.setText("Close");
      jButton1.setBorder(new BevelBorder(BevelBorder.RAISED));
      jButton1.setMaximumSize(new Dimension(73, 26));
      jButton1.setMinimumSize(new Dimension(73, 26));
      jButton1.setPreferredSize(new Dimension(73, 26));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
      gridBagConstraints.insets = new Insets(0, 5, 0, 5);
      jPanel3.add(jButton1, gridBagConstraints);
      jLabel1.setText(FormatUtil.getString("eum.support.text") + " : " + FormatUtil.getOEMString("support.mail"));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.NORTH;
      gridBagConstraints.weightx = 0.5;
      gridBagConstraints.insets = new Insets(5, 5, 0, 0);
      jPanel3.add(jLabel1, gridBagConstraints);
      jLabel2.setText(FormatUtil.getString("eum.website.text") + " : " + FormatUtil.getOEMString("website.url"));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(5, 5, 0, 0);
      jPanel3.add(jLabel2, gridBagConstraints);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
      jPanel1.add(jPanel3, gridBagConstraints);
      getContentPane().add(jPanel1, BorderLayout.CENTER);
      pack();
    }

    /**
     * Closes the dialog
     */
    private void closeDialog(WindowEvent evt) {
      setVisible(false);
      dispose();
    }

    private JButton jButton1;
    private JButton jButton3;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
  }

}
