// Stands in for the vSphere web-services bindings (vim25): the SharesInfo data object.
package com.vmware.vim25;

public class SharesInfo {
    int shares;
    SharesLevel level;

    public int getShares() { return shares; }
    public SharesLevel getLevel() { return level; }
}
