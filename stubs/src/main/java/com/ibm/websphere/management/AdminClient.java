// Stands in for the WebSphere admin client (com.ibm.websphere.management), which no registry
// serves: the calls on the server's MBeans, made over a JMX MBeanServerConnection. A broken
// connection is reported as ConnectorException, as the real client does.
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.io.IOException;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class AdminClient {

    private final MBeanServerConnection connection;

    AdminClient(MBeanServerConnection connection) {
        this.connection = connection;
    }

    public Set queryNames(ObjectName name, QueryExp query) throws ConnectorException {
        try {
            return connection.queryNames(name, query);
        } catch (IOException e) {
            throw new ConnectorException(e.getMessage(), e);
        }
    }

    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, ConnectorException {
        try {
            return connection.getAttribute(name, attribute);
        } catch (IOException e) {
            throw new ConnectorException(e.getMessage(), e);
        }
    }

    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException, ConnectorException {
        try {
            return connection.invoke(name, operationName, params, signature);
        } catch (IOException e) {
            throw new ConnectorException(e.getMessage(), e);
        }
    }
}
