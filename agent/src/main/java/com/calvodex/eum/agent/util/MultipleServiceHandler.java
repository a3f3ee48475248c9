/*
 * Queries Windows services through a script and, from main, gives a new agent installation a
 * unique service name before rewriting its configuration files. executeCommands runs the script
 * once per command key and turns its output into a Vector of lines per key. execute does the
 * process work and records failures in the shared static errorMessage, which executeCommands
 * copies into its result. main reads the current names from conf/wrapper.conf, compares them with
 * installed services, then rewrites wrapper.conf and two scripts under bin with the chosen name.
 */
package com.calvodex.eum.agent.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class MultipleServiceHandler {

	/**
	 * Shared by all calls: holds the last error seen, overwritten by execute failures and by any
	 * output line containing "Error #".
	 */
	public static String errorMessage = null;
	public static String wrapperPath = null;
	public static Hashtable executeCommands(String hostName, String userName, String passWord, Hashtable commands,Vector args) {
		
		// Each key of commands yields one entry: a Vector of output lines, or an empty Vector when
		// execute failed or the output held an error line.
		if (commands != null && commands.size() != 0) {
			int errcount = 0;
			Hashtable commandsHash = new Hashtable();
			try {
				Enumeration e = commands.keys();
				while (e.hasMoreElements()) {
					String ta = (String) e.nextElement();
					String cmdOp = execute(hostName, userName, passWord, ta , args);
					if(cmdOp == null){
						commandsHash.put(ta, new Vector());
						continue;
					}
					StringTokenizer st = new StringTokenizer(cmdOp, "\n");
					Vector tav = new Vector();
					while (st.hasMoreTokens()) {
						String sd = st.nextToken();
						// Lines gathered before the error line are dropped, so a command that
						// reports an error maps to an empty Vector.
						if (sd.indexOf("Error #") >= 0) {
							errorMessage = sd;
							tav = new Vector();
							errcount++;
							break;
						}
						tav.add(sd);
					}
					commandsHash.put(ta, tav);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// ErrorMsg is added only when every command failed this way; two commands with one
			// error leave it out.
			if (errcount == commands.size()) {
				commandsHash.put("ErrorMsg", errorMessage);
			}
			return commandsHash;
		} 
		else {
			Hashtable err = new Hashtable();
			err.put("ErrorMsg", errorMessage);
			return err;
		}
	}

	private static String execute(String host, String username, String password, String commandName, Vector args) {
		
		String commandOutput = "";
		Process p = null;
		// The commandName argument is replaced here, so every call runs bin/services.vbs under the
		// working directory whatever key was passed.
		commandName = new File(".") + File.separator + "bin"
				+ File.separator + "services.vbs";
		try {
			if (commandName != null) {
				String cmd = commandName;
				// Arguments are joined with single spaces, and exec splits the string on
				// whitespace, so a value containing a space becomes several arguments.
				String scriptExecute = "cscript " + cmd +" "+ host +" "+ username +" "+ password;
				for(int i = 0; i < args.size(); i++)
				scriptExecute += " "+args.elementAt(i);
				p = Runtime.getRuntime().exec(scriptExecute);
				final InputStream errStream = p.getErrorStream();
				// Standard error is drained on a daemon thread so the script cannot block on a
				// full error pipe while standard output is read here.
				Thread errDrain = new Thread() {
					public void run() {
						byte[] buf = new byte[1024];
						try { while (errStream.read(buf) != -1) { } } catch (IOException ignored) { }
					}
				};
				errDrain.setDaemon(true);
				errDrain.start();
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = null;
				while ((line = br.readLine()) != null) {
					commandOutput = commandOutput + line + "\n";
				}

				// Output is read to the end before waitFor; no output returns "", while a failure
				// returns null after setting errorMessage.
				p.waitFor();
			}
			return commandOutput;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			errorMessage = ioe.toString();
			return null;
		} catch (Exception ex) {
			errorMessage = ex.toString();
			ex.printStackTrace();
			return null;
		} finally {
			if (p != null) {
				try { p.getInputStream().close(); } catch (IOException e1) {}
				try { p.getOutputStream().close(); } catch (IOException e1) {}
				try { p.getErrorStream().close(); } catch (IOException e1) {}
			}
		}
	}
	public static void main(String args[]){
		Properties props = new Properties();
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileOutputStream shutdownVbsOut = null;
		FileOutputStream startVbsOut = null;
		try {
            // Relative to the working directory, like the bin scripts below; if loading fails,
            // props stays empty and the default names are used.
            wrapperPath = "."+File.separator+"conf"+File.separator+"wrapper.conf";
            File wrapperFile = new File(wrapperPath);
            fis = new FileInputStream(wrapperFile);
            props.load(fis);
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
       try{ 
		String sername = props.getProperty("wrapper.ntservice.name");
		String disname = props.getProperty("wrapper.ntservice.displayname");
		String ServiceName = "";
		String DisplayName = "";
		String ServiceName1 = "";
		// ServiceName may get a number suffix below; ServiceName1 keeps the base name for matching
		// installed services and shutdownforce.vbs lines.
		if(sername != null){
			ServiceName = sername;
			ServiceName1 = sername;
		}else{
			ServiceName = "EUM";
			ServiceName1 = "EUM";
		}
		if(disname != null){
			DisplayName = disname;
		}else{
			DisplayName = "CalvoDex End User Monitoring Agent";
		}
		String InsRoot = new File(".").getCanonicalPath();
		boolean change = true;

		String osname = System.getProperty("os.name");
		if (osname.startsWith("Windows")) {
			Hashtable command = new Hashtable();
			command.put("Service", "Service");
			Vector targs = new Vector();
			String host = "localhost";
			Hashtable outputhash = executeCommands(host ,"", "" ,command,targs);

			Vector output = (Vector) outputhash.get("Service");
			Vector temp = new Vector();
			
			// Building the records for each service

			int prof = 0;
			if (output.size() > 0) {
				// Starts at the third output line; each line is tab-separated as name, service
				// type, start type and, read only for matching services, the path.
				for (int i = 2; i < output.size(); i++) {
					temp = new Vector();
					String str = (String) output.elementAt(i);
					StringTokenizer tok = new StringTokenizer(str, "\t");
					String servicename = tok.nextToken();

					String service_type = tok.nextToken();
					String start_type = tok.nextToken();

					String path = "";
					// Matches any service whose name contains the base name, not only equal names.
					if(servicename.indexOf(ServiceName1) != -1) {
					path = tok.nextToken();
						path = path.replaceAll("\"", "");
						// An installed service whose path is this same directory blocks all the
						// file edits by setting change to false.
						if  (path.trim().equals(InsRoot.trim())) {
							System.out.println("Installing the Same End User Monitoring Agent as service two times is not possible\n");
							change = false;
					
						}
						try {
							// prof tracks the highest trailing digit: with EUM and EUM2 installed,
							// EUM fails the parse and sets prof to 1, EUM2 raises it to 2, so the
							// new name is EUM3; with only EUM, prof is 1 and the name becomes
							// EUM2. Only one trailing character is parsed.
							int profno = Integer.parseInt(servicename.substring(servicename.length() - 1));
							if (profno > prof) {
								prof = profno;
							}
						} catch(NumberFormatException ne) {
							if (prof == 0) {
								prof++;
							}
						}
					
					}
				}
				// prof 0 means no matching service was found, so both names stay unchanged.
				ServiceName += prof == 0 ? "" : (prof + 1) + "";
				DisplayName += prof == 0 ? "" : (prof + 1) + "";
			}
			if (change == true) {
				// Editing the wrapper.conf
				StringBuffer buffer = new StringBuffer();
				boolean wrapperRead = false;
				BufferedReader reader = null;
                BufferedReader inreader = null;
				try {
                	reader = new BufferedReader(new FileReader(wrapperPath));
					String line = null;
					boolean appended = false;
					while ((line = reader.readLine()) != null) {
						// Any line containing the key, not only the setting itself, becomes
						// key=value, and the whole file is rewritten with newline line ends.
						if (line.indexOf("wrapper.ntservice.name") != -1) {
							line = "wrapper.ntservice.name=" + ServiceName;
						}
						if (line.indexOf("wrapper.ntservice.displayname") != -1) {
							line = "wrapper.ntservice.displayname=" + DisplayName;
						}
						buffer.append(line + "\n");
					}
					reader.close();
					wrapperRead = true;
                } catch (Exception ex) {
					System.out.println ("*******Error in Reading the Wrapper.conf File******");
					ex.printStackTrace();
				}
				// Writing into the Wrapper.conf
				if (wrapperRead) try {
					byte b[] = buffer.toString().getBytes();
					fos = new FileOutputStream(wrapperPath);
					fos.write(b);
					fos.close();
				} catch (Exception e) {
					System.out.println ("*******Error in Writing to Wrapper.conf File******");
					e.printStackTrace();
				}

				// Editing the StartService.vbs
				StringBuffer startVbsBuffer = new StringBuffer();
				boolean startVbsRead = false;
				BufferedReader vbsReader = null;
                try {
                	vbsReader = new BufferedReader(new FileReader(new File(".") + File.separator + "bin" + File.separator +"StartService.vbs"));
					String line = null;
					boolean appended = false;
					String serviceset = "ServiceSet1";
					while ((line = vbsReader.readLine()) != null) {
						// The first line containing EUM becomes a ServiceSet1 query and every
						// later one a ServiceSet2 query, each for the new service name.
						if (line.indexOf("EUM") != -1) {
							line = "Set " + serviceset +" = GetObject(\"winmgmts:{impersonationLevel=impersonate}\").ExecQuery(\"select * from Win32_Service where Name='" + ServiceName + "'\")";
							serviceset = "ServiceSet2";
						}
						startVbsBuffer.append(line + "\n");
					}
					vbsReader.close();
					startVbsRead = true;
				} catch (Exception e) {
					System.out.println (	"*******Error in reading the  StartService.vbs File******");
					e.printStackTrace();
				}
				// Writing into the StartService.vbs
			if (startVbsRead) try {
					byte b[] = startVbsBuffer.toString().getBytes();
					startVbsOut = new FileOutputStream(new File(".") + File.separator + "bin"+ File.separator + "StartService.vbs");
					startVbsOut.write(b);
					startVbsOut.close();
				} catch (Exception e) {
					System.out.println ("*******Error in Writing to StartService.vbs File******");
					e.printStackTrace();
				}
				// Editing the shutdownforce.vbs
				StringBuffer shutdownVbsBuffer = new StringBuffer();
				boolean shutdownVbsRead = false;
				try {
					inreader = new BufferedReader(new FileReader(new File(".") + File.separator + "bin" + File.separator +"shutdownforce.vbs"));
					String line = null;
					while ((line = inreader.readLine()) != null) {
						// Lines are matched on the base name but rewritten to query the new name.
						if (line.indexOf(ServiceName1) != -1) {
							line = "Set ServiceSet = GetObject(\"winmgmts:{impersonationLevel=impersonate}\").ExecQuery(\"select * from Win32_Service where Name='" + ServiceName + "'\")";
						}	
						shutdownVbsBuffer.append(line + "\n");
					}
					inreader.close();
					shutdownVbsRead = true;
				} catch (Exception e) {
					System.out.println ("*******Error in reading the  StopService.vbs File******");
					e.printStackTrace();
				}
				// Writing into the shutdownforce.vbs
				if (shutdownVbsRead) try {
					byte b[] = shutdownVbsBuffer.toString().getBytes();
					shutdownVbsOut = new FileOutputStream(new File(".")+ File.separator + "bin"+ File.separator + "shutdownforce.vbs");
					shutdownVbsOut.write(b);
					shutdownVbsOut.close();
				} catch (Exception e) {
					System.out.println ("*******Error in Writing to StartService.vbs File******");
					e.printStackTrace();
				}
			}
		}
        }catch(Exception e){
        	e.printStackTrace();
        }finally {
        	// Closes streams left open when a write threw before its own close.
        	if(fis != null) try {fis.close(); } catch (IOException e1) {}
        	if(fos != null) try {fos.close(); } catch (IOException e1) {}
        	if(shutdownVbsOut != null) try {shutdownVbsOut.close(); } catch (IOException e1) {}
        	if(startVbsOut != null) try {startVbsOut.close(); } catch (IOException e1) {}
        }
	}
}
