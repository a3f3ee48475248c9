package com.calvodex.eum.url.wsdatacollection;

import java.util.Map;

import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.extensions.ExtensionRequestData;
import org.java_websocket.extensions.IExtension;

/**
 * An extension configured through a Sec-WebSocket-Extension header of the monitor. It is offered
 * in the handshake as configured (name and parameters) and taken as negotiated when the server's
 * Sec-WebSocket-Extensions answer names it; frames are then checked as by the default extension.
 */
public class WebSocketCustomExtensions extends DefaultExtension {
    private ExtensionRequestData extensionRequestData;

    public void setExtensionRequestData(ExtensionRequestData extensionRequestData) {
        this.extensionRequestData = extensionRequestData;
    }

    @Override
    public String getProvidedExtensionAsClient() {
        StringBuilder extension = new StringBuilder(extensionRequestData.getExtensionName());
        for (Map.Entry<String, String> parameter : extensionRequestData.getExtensionParameters().entrySet()) {
            extension.append("; ").append(parameter.getKey());
            if (!parameter.getValue().isEmpty()) {
                extension.append("=").append(parameter.getValue());
            }
        }
        return extension.toString();
    }

    @Override
    public boolean acceptProvidedExtensionAsClient(String inputExtension) {
        for (String extension : inputExtension.split(",")) {
            String name = ExtensionRequestData.parseExtensionRequest(extension).getExtensionName();
            if (name.equalsIgnoreCase(extensionRequestData.getExtensionName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IExtension copyInstance() {
        WebSocketCustomExtensions copy = new WebSocketCustomExtensions();
        copy.setExtensionRequestData(extensionRequestData);
        return copy;
    }

    @Override
    public String toString() {
        return getProvidedExtensionAsClient();
    }
}
