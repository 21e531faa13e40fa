// Part of the stand-in for the Renterio platform: its services, and the deploy of contribution files.
package org.renterio.runtime.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.renterio.audit.service.AuditService;
import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.event.EventListener;
import org.renterio.ecm.core.event.EventService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Framework {

    private static final Map<Class<?>, Object> SERVICES = Map.of(EventService.class, new EventService(),
            AuditService.class, new AuditService(), AutomationService.class, new AutomationService());

    private static final Set<String> DEPLOYED = new HashSet<>();

    private Framework() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    /**
     * Deploys the operations, the listeners and the audited events of a contribution file of the classpath, once per
     * resource name.
     */
    public static void deploy(String resource) {
        if (!DEPLOYED.add(resource)) {
            return;
        }
        try (InputStream in = Framework.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new RenterioException("No contribution " + resource);
            }
            Element component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            for (Element extension : elements(component, "extension")) {
                // Only the point attribute picks the service, and the extension's target component
                // is ignored; the platform routes each extension by its target.
                switch (extension.getAttribute("point")) {
                    case "operations" -> {
                        for (Element operation : elements(extension, "operation")) {
                            getService(AutomationService.class).addOperation(Class.forName(operation.getAttribute("class")));
                        }
                    }
                    case "listener" -> {
                        for (Element listener : elements(extension, "listener")) {
                            Object instance = Class.forName(listener.getAttribute("class")).getDeclaredConstructor().newInstance();
                            // A listener here gets only the events it lists and is called at once
                            // on the firing thread; in the platform a listener that lists no event
                            // gets every event.
                            for (Element event : elements(listener, "event")) {
                                getService(EventService.class).addListener(event.getTextContent().trim(), (EventListener) instance);
                            }
                        }
                    }
                    case "event" -> {
                        for (Element event : elements(extension, "event")) {
                            getService(AuditService.class).getAuditBackend("default").addEvent(event.getAttribute("name"));
                        }
                    }
                    default -> throw new RenterioException("Unknown extension point " + extension.getAttribute("point"));
                }
            }
        } catch (IOException | ReflectiveOperationException | ParserConfigurationException | SAXException e) {
            throw new RenterioException("Cannot deploy " + resource, e);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

}
