// Stands in for the vSphere web-services bindings (vim25): the FileInfo data object.
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class FileInfo {
    String path;
    Long fileSize;
    XMLGregorianCalendar modification;

    public String getPath() { return path; }
    public Long getFileSize() { return fileSize; }
    public XMLGregorianCalendar getModification() { return modification; }
}
