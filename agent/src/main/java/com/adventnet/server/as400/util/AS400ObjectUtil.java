package com.adventnet.server.as400.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectList;
import com.ibm.as400.access.QSYSObjectPathName;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides utility methods for enumerating AS/400 objects and
 * retrieving their IBM-reported metadata attributes.
 */
public class AS400ObjectUtil {

    /** Hard cap on objects materialised by {@link #listAS400Objects} per (library, type). */
    private static final int MAX_OBJECTS = 5000;

    /**
     * Lists AS/400 objects matching the given library, object name, and type patterns.
     * Results are capped at {@link #MAX_OBJECTS} entries per call.
     *
     * @param as400      connected {@link AS400} session
     * @param objectLib  library name pattern
     * @param objectName object name pattern
     * @param objectType IBM object type string (e.g. {@code "*FILE"}, {@code "*PGM"})
     * @param logger     the context-scoped monitor logger
     * @return list of maps, each containing {@code OBJECTNAME}, {@code LIBRARY}, {@code TYPE}, and {@code IFSPATH}
     */
    public static List<Map<String, String>> listAS400Objects(AS400 as400, String objectLib, String objectName, String objectType, EnterpriseAppLogger logger) {
        // Never throws for listing failures. Errors are logged and the list, possibly empty or
        // partial, is returned.
        List<Map<String, String>> lstAS400Objects = new ArrayList<>();
        ObjectList objList = null;
        try {
            objList = new ObjectList(as400, objectLib, objectName, objectType);
            objList.load();
            @SuppressWarnings("unchecked")
            Enumeration<ObjectDescription> objListEnum = (Enumeration<ObjectDescription>) objList.getObjects();
            int cnt = 0;
            while (objListEnum.hasMoreElements()) {
                // The cap is checked before the next element is read, so at most MAX_OBJECTS
                // entries are read. getLength in the log reports the full count the server
                // returned.
                if (cnt == MAX_OBJECTS) {
                    logger.info("[ObjList] truncated \u2014 library=" + objectLib + " type=" + objectType
                            + " cap=" + MAX_OBJECTS + " totalAvailable=" + objList.getLength());
                    break;
                }
                // A failing entry is logged and skipped without ending the loop.
                try {
                    Map<String, String> objDetail = new HashMap<>();
                    ObjectDescription objDesc = objListEnum.nextElement();
                    objDetail.put("OBJECTNAME", objDesc.getName());
                    objDetail.put("LIBRARY", objDesc.getLibrary());
                    objDetail.put("TYPE", objDesc.getType());
                    objDetail.put("IFSPATH", objDesc.getPath());
                    lstAS400Objects.add(objDetail);
                } catch (Exception e) {
                    logger.error("Error reading object entry while listing " + objectLib + "/" + objectName + "/" + objectType, e);
                }
                // Incremented even when an entry failed, so failed entries count toward the cap. A
                // truncated result can therefore hold fewer than MAX_OBJECTS maps.
                cnt++;
            }
        } catch (Exception e) {
            // Entries collected before the failure are still returned.
            logger.error("Failed to list objects for " + objectLib + "/" + objectName + "/" + objectType + " on " + as400.getSystemName(), e);
        } finally {
            // Runs on success and failure alike. A close failure is only logged at debug so it
            // cannot replace the returned list.
            if (objList != null) {
                try {
                    objList.close();
                } catch (Exception e) {
                    logger.debug("Failed to close ObjectList for " + objectLib + "/" + objectName + "/" + objectType + ": " + e.getMessage());
                }
            }
        }
        return lstAS400Objects;
    }

    /**
     * Retrieves metadata attributes (size, days used, change date, ASP number, description)
     * for a specific AS/400 object identified by its name, library, and type.
     *
     * @param as400      connected {@link AS400} session
     * @param objectName the AS/400 object name (e.g. {@code "QSYSOPR"})
     * @param objectLib  the library containing the object (e.g. {@code "QSYS"})
     * @param objectType the IBM object type string (e.g. {@code "*FILE"}, {@code "*PGM"})
     * @param logger     the context-scoped monitor logger
     * @return map with keys {@code OBJECT_SIZE} (KB, or {@code -1L} if unavailable),
     *         {@code DAYS_USED}, {@code CHANGE_DATE}, {@code ASP_NUMBER}, and {@code DESCRIPTION};
     *         empty map if the object does not exist or cannot be accessed
     */
    public static Map<String, Object> getAs400ObjectAttributes(AS400 as400, String objectName, String objectLib, String objectType, EnterpriseAppLogger logger) {
        Map<String, Object> map = new HashMap<>();
        try {
            ObjectDescription objDesc = new ObjectDescription(as400, objectLib, objectName, objectType);
            if (objDesc.exists()){
                // The numeric arguments are ObjectDescription attribute identifiers. Each must
                // stay paired with the map key it feeds below.
                Object objectSize = objDesc.getValue(701);
                if (objectSize == null) {
                    objectSize = -1L;
                } else {
                    try {
                        long sizeInBytes = Long.parseLong(objectSize.toString());
                        // Bytes become KB by integer division, so 5000 gives 4 and 1023 gives 0.
                        // Zero or negative sizes keep the original getValue object, so the
                        // OBJECT_SIZE value is not always a Long.
                        if (sizeInBytes > 0) {
                            objectSize = sizeInBytes / 1024L;
                        }
                    } catch (Exception e) {
                        logger.debug("Failed to parse OBJECT_SIZE for {}/{}", objectLib, objectName, e);
                        objectSize = -1L;
                    }
                }
                // If a later getValue throws, the map keeps only the entries put before it.
                map.put("OBJECT_SIZE", objectSize);
                map.put("DAYS_USED", objDesc.getValue(603));
                map.put("CHANGE_DATE", objDesc.getValue(305));
                map.put("ASP_NUMBER", objDesc.getValue(301));
                map.put("DESCRIPTION", objDesc.getValue(203));
            }else{
                logger.debug("Object does not exist on " + as400.getSystemName() + ": " + objectLib + "/" + objectName + "/" + objectType);
            }
        } catch (Exception e) {
            logger.error("Failed to get object attributes for " + objectLib + "/" + objectName + "/" + objectType + " on " + as400.getSystemName(), e);
        }
        return map;
    }

    /**
     * Checks whether an AS/400 object exists using a pre-built {@link QSYSObjectPathName}.
     *
     * @param as400      connected {@link AS400} session
     * @param objectname the path name of the object to check (built via {@link #buildPath})
     * @return {@code true} if the object exists
     * @throws Exception if the path cannot be resolved or the session fails
     */
    public static boolean isObjectExists(AS400 as400, QSYSObjectPathName objectname) throws Exception {
        // Unlike the list and attribute methods, failures here propagate to the caller.
        ObjectDescription objDesc = new ObjectDescription(as400, objectname);
        return objDesc.exists();
    }

    /**
     * Constructs a {@link QSYSObjectPathName} from the individual library, object, and type components.
     *
     * @param lib        library name
     * @param objectname object name
     * @param objectType IBM object type string
     * @return a {@link QSYSObjectPathName} representing the fully-resolved QSYS path
     */
    static QSYSObjectPathName buildPath(String lib, String objectname, String objectType) {
        // Argument order is library, object, type, unlike the object, library, type order of the
        // public callers.
        return new QSYSObjectPathName(lib, objectname, objectType);
    }

    /**
     * Checks whether an AS/400 object exists using individual component strings.
     * Delegates to {@link #buildPath} and {@link #isObjectExists(AS400, QSYSObjectPathName)}.
     *
     * @param as400      connected {@link AS400} session
     * @param objectname object name (e.g. {@code "QSYSOPR"})
     * @param lib        library name (e.g. {@code "QSYS"})
     * @param objectType IBM object type string (e.g. {@code "*MSGQ"})
     * @return {@code true} if the object exists
     * @throws Exception if the session fails
     */
    public static boolean isObjectExists(AS400 as400, String objectname, String lib, String objectType) throws Exception {
        // Parameters are reordered here; swapping lib and objectname would build a different path
        // without any error.
        QSYSObjectPathName pathName = buildPath(lib, objectname, objectType);
        return isObjectExists(as400, pathName);
    }

    /**
     * Returns the IFS path string for an AS/400 object derived from its name, library, and type.
     *
     * @param objectname object name (e.g. {@code "QSYSOPR"})
     * @param objectLib  library name (e.g. {@code "QSYS"})
     * @param objectType IBM object type string (e.g. {@code "*DTAQ"})
     * @return fully-qualified QSYS path string
     */
    public static String getIfsPath(String objectname, String objectLib, String objectType) {
        // Same reordering as in isObjectExists. The path is only built, and nothing is checked on
        // the server.
        QSYSObjectPathName pathName = buildPath(objectLib, objectname, objectType);
        return pathName.getPath();
    }
}
