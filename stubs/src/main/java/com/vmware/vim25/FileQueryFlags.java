// Stands in for the vSphere web-services bindings (vim25): the FileQueryFlags data object.
package com.vmware.vim25;

public class FileQueryFlags {
    boolean fileType;
    boolean fileSize;
    boolean modification;
    Boolean fileOwner;

    public void setFileType(boolean value) { this.fileType = value; }
    public void setFileSize(boolean value) { this.fileSize = value; }
    public void setModification(boolean value) { this.modification = value; }
    public void setFileOwner(Boolean value) { this.fileOwner = value; }
}
