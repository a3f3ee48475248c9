package com.calvodex.eum.vservers.vdi.connectionserver;

import com.calvodex.eum.vservers.vdi.horizonview.HorizonViewSessionInfoBean;

/**
 * A user session on the connection server (ConnectionServer SessionInfo): the same fields as a session
 * of the pod.
 */
public class ConnectionServerSessionInfoBean extends HorizonViewSessionInfoBean {
}
