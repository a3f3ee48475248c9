// Stands in for the inventory of a vCenter server: the managed objects, performance samples, events and tasks that
// StandInVimPort answers from. They are read from the XML file <host>_<port>.xml in the folder that the system property
// vcenter.inventory.dir names (by default <eum.home>/vcenter), read again when the file changes, and written back when a
// power operation changes a virtual machine.
//
// The root element carries the userName and password that Login accepts. Its children are:
//   <about version=".." build=".."/>                      the AboutInfo of the ServiceContent
//   <Type id="moid" parent="moid"> properties </Type>     a managed object (Folder, Datacenter, HostSystem, VirtualMachine,
//                                                         PerfManager, EventManager, Task, ...); the folder without a parent is the root
//   <sample entity="moid" counter="cpu.usage.average" instance="">v1,v2</sample>   performance samples, oldest first
//   <event class="VmRemovedEvent" key=".." createdTime=".." ...>                 the event history
// A property is a child element named like the property; its class attribute names the vim25 class of its value (plain
// text is a String). Inside a value, attributes and child elements fill the fields of that class (repeated elements fill
// a list); where the class has no such field, the element is still reached by a property path (summary.hardware.cpuMhz)
// and its own class attribute gives the type. A ManagedObjectReference is written as the id of the object it names.
package com.vmware.vim25;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class StandInInventory {

    private static final Map<String, StandInInventory> INVENTORIES = new HashMap<String, StandInInventory>();
    private static final Map<String, String> SUPER_TYPES = Map.of("ClusterComputeResource", "ComputeResource", "StoragePod", "Folder", "VirtualApp", "ResourcePool");

    private final File file;
    private long loadedModified = -1;
    private long loadedLength = -1;
    private Document doc;
    private final Map<String, Element> objects = new LinkedHashMap<String, Element>();
    // the sessions of the logins made to this server
    final List<UserSession> liveSessions = new ArrayList<UserSession>();
    private int taskCount;

    private StandInInventory(File file) {
        this.file = file;
    }

    // The inventory of the server behind https://host:port/sdk..., or null when no inventory file is given for it
    static synchronized StandInInventory forEndpoint(String endpoint) throws Exception {
        java.net.URL url = new java.net.URL(endpoint);
        String folder = System.getProperty("vcenter.inventory.dir", System.getProperty("eum.home") + File.separator + "vcenter");
        File file = new File(folder, url.getHost() + "_" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()) + ".xml");
        if (!file.isFile()) {
            return null;
        }
        StandInInventory inventory = INVENTORIES.get(file.getCanonicalPath());
        if (inventory == null) {
            inventory = new StandInInventory(file);
            INVENTORIES.put(file.getCanonicalPath(), inventory);
        }
        return inventory;
    }

    Element root() {
        if (file.lastModified() != loadedModified || file.length() != loadedLength) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setIgnoringComments(true);
                loadedModified = file.lastModified();
                loadedLength = file.length();
                doc = factory.newDocumentBuilder().parse(file);
            } catch (Exception e) {
                throw new IllegalStateException("vCenter stand-in: cannot read " + file + ": " + e, e);
            }
            objects.clear();
            for (Element e : children(doc.getDocumentElement(), null)) {
                if (e.hasAttribute("id")) {
                    objects.put(e.getAttribute("id"), e);
                }
            }
        }
        return doc.getDocumentElement();
    }

    void save() throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
        loadedModified = file.lastModified();
        loadedLength = file.length();
    }

    Element object(String id) {
        root();
        return id == null ? null : objects.get(id);
    }

    List<Element> objects() {
        root();
        return new ArrayList<Element>(objects.values());
    }

    // The first object of that type (the managers of the ServiceContent), or null
    Element objectOfType(String type) {
        for (Element e : objects()) {
            if (e.getTagName().equals(type)) {
                return e;
            }
        }
        return null;
    }

    Element newTask(String name, ManagedObjectReference entity, boolean written) {
        root();
        String id = "task-" + (++taskCount) + "-" + System.currentTimeMillis();
        Element task = doc.createElement("Task");
        task.setAttribute("id", id);
        Element info = doc.createElement("info");
        info.setAttribute("class", "TaskInfo");
        info.setAttribute("key", id);
        info.setAttribute("name", name);
        String now = now().toXMLFormat();
        info.setAttribute("queueTime", now);
        info.setAttribute("startTime", now);
        info.setAttribute("completeTime", now);
        info.setAttribute("state", "success");
        if (entity != null) {
            Element entityElement = doc.createElement("entity");
            entityElement.setTextContent(entity.getValue());
            info.appendChild(entityElement);
        }
        task.appendChild(info);
        if (written) {
            doc.getDocumentElement().appendChild(task);
        }
        objects.put(id, task);
        return task;
    }

    Element newElement(String name) {
        return doc.createElement(name);
    }

    static XMLGregorianCalendar now() {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(new java.util.GregorianCalendar());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    ManagedObjectReference mor(Element object) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.type = object.getTagName();
        mor.value = object.getAttribute("id");
        return mor;
    }

    ManagedObjectReference mor(String id) {
        Element object = object(id);
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.type = object == null ? null : object.getTagName();
        mor.value = id;
        return mor;
    }

    static boolean isA(String type, String wanted) {
        return type.equals(wanted) || wanted.equals(SUPER_TYPES.get(type));
    }

    // A managed entity is the root folder or anything placed under a parent
    boolean isEntity(Element object) {
        return object.hasAttribute("parent") || object.getTagName().equals("Folder");
    }

    boolean isUnder(Element object, Element ancestor, boolean directly) {
        for (Element parent = object(object.getAttribute("parent")); parent != null; parent = object(parent.getAttribute("parent"))) {
            if (parent == ancestor) {
                return true;
            }
            if (directly) {
                return false;
            }
        }
        return false;
    }

    // The value of a property path (name, summary.quickStats.overallCpuUsage, config.network.vnic["key"].spec) or null when unset
    Object property(Element object, String path) throws Exception {
        if (path.equals("parent")) {
            return object.hasAttribute("parent") ? mor(object.getAttribute("parent")) : null;
        }
        Element current = object;
        Class<?> currentClass = null;
        int start = 0;
        while (true) {
            int dot = nextDot(path, start);
            String segment = path.substring(start, dot);
            String key = null;
            if (segment.endsWith("]")) {
                key = segment.substring(segment.indexOf('[') + 1, segment.length() - 1).replace("\"", "");
                segment = segment.substring(0, segment.indexOf('['));
            }
            boolean last = dot == path.length();
            Field field = currentClass == null ? null : field(currentClass, segment);
            Class<?> listType = field != null && List.class.isAssignableFrom(field.getType()) ? listType(field) : null;
            List<Element> found = children(current, segment);
            if (found.isEmpty()) {
                return last && key == null && current.hasAttribute(segment) ? convert(current.getAttribute(segment), field == null ? String.class : field.getType()) : null;
            }
            if (last && key == null) {
                if (listType != null) {
                    List<Object> values = new ArrayList<Object>();
                    for (Element e : found) {
                        values.add(build(e, listType));
                    }
                    return arrayOf(listType, values);
                }
                return build(found.get(0), field == null ? null : field.getType());
            }
            Element next = found.get(0);
            Class<?> nextClass = listType != null ? listType : field == null ? null : field.getType();
            if (key != null) {
                // the keyed item of a list: repeated elements, or the items of an ArrayOf... value
                List<Element> items = found;
                if (found.size() == 1 && found.get(0).hasAttribute("class") && found.get(0).getAttribute("class").startsWith("ArrayOf")) {
                    items = children(found.get(0), null);
                    nextClass = listType(listField(vimClass(found.get(0).getAttribute("class"))));
                }
                next = null;
                for (Element item : items) {
                    if (key.equals(item.getAttribute("key"))) {
                        next = item;
                    }
                }
                if (next == null) {
                    return null;
                }
            }
            if (next.hasAttribute("class")) {
                nextClass = vimClass(next.getAttribute("class"));
            }
            if (last) {
                return build(next, nextClass);
            }
            current = next;
            currentClass = nextClass;
            start = dot + 1;
        }
    }

    private static int nextDot(String path, int start) {
        boolean quoted = false;
        for (int i = start; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '.' && !quoted) {
                return i;
            }
        }
        return path.length();
    }

    // The names of the properties an object has (for a PropertySpec with all=true)
    List<String> propertyNames(Element object) {
        List<String> names = new ArrayList<String>();
        for (Element e : children(object, null)) {
            if (!names.contains(e.getTagName())) {
                names.add(e.getTagName());
            }
        }
        NamedNodeMap attributes = object.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = ((Attr) attributes.item(i)).getName();
            if (!name.equals("id")) {
                names.add(name);
            }
        }
        return names;
    }

    // The vim25 object an element describes, of the class its class attribute names or else of the declared class
    Object build(Element element, Class<?> declared) throws Exception {
        Class<?> type = element.hasAttribute("class") ? vimClass(element.getAttribute("class")) : declared;
        if (type == null || isPlain(type) || (type == ManagedObjectReference.class && !element.hasAttribute("type"))) {
            return convert(element.getTextContent().trim(), type == null ? String.class : type);
        }
        Object value = type.getDeclaredConstructor().newInstance();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Field field = field(type, ((Attr) attributes.item(i)).getName());
            if (field != null && !List.class.isAssignableFrom(field.getType())) {
                field.set(value, convert(((Attr) attributes.item(i)).getValue(), field.getType()));
            }
        }
        for (Element child : children(element, null)) {
            Field field = field(type, child.getTagName());
            if (field == null) {
                continue;
            }
            if (List.class.isAssignableFrom(field.getType())) {
                List<Object> list = (List<Object>) field.get(value);
                if (list == null) {
                    list = new ArrayList<Object>();
                    field.set(value, list);
                }
                list.add(build(child, listType(field)));
            } else {
                field.set(value, build(child, field.getType()));
            }
        }
        return value;
    }

    private static boolean isPlain(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || type == String.class || type == Object.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class || XMLGregorianCalendar.class.isAssignableFrom(type);
    }

    Object convert(String text, Class<?> type) throws Exception {
        if (type == String.class || type == Object.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(text.trim());
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(text.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text.trim());
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(text.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        } else if (XMLGregorianCalendar.class.isAssignableFrom(type)) {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim());
        } else if (type == ManagedObjectReference.class) {
            return mor(text.trim());
        } else if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text.trim()) || text.trim().equals(type.getMethod("value").invoke(constant))) {
                    return constant;
                }
            }
        }
        throw new IllegalArgumentException("vCenter stand-in: '" + text + "' is no " + type.getSimpleName());
    }

    // The ArrayOf... holder the web service wraps a list value in, or the list itself when there is none
    static Object arrayOf(Class<?> itemType, List<?> items) throws Exception {
        Class<?> holder;
        try {
            holder = vimClass("ArrayOf" + itemType.getSimpleName());
        } catch (ClassNotFoundException e) {
            return items;
        }
        Object value = holder.getDeclaredConstructor().newInstance();
        listField(holder).set(value, new ArrayList<Object>(items));
        return value;
    }

    static Class<?> vimClass(String name) throws ClassNotFoundException {
        try {
            return Class.forName(StandInInventory.class.getPackage().getName() + "." + name);
        } catch (ClassNotFoundException e) {
            return Class.forName("java.lang." + name);
        }
    }

    static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Field listField(Class<?> holder) {
        for (Field field : holder.getDeclaredFields()) {
            if (List.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static Class<?> listType(Field field) {
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || n.getNodeName().equals(name))) {
                children.add((Element) n);
            }
        }
        return children;
    }
}
