// Part of the stand-in for the Renterio platform: the nodes and transitions of a graph workflow, as maps.
package org.renterio.ecm.platform.routing.core.impl.jsongraph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.platform.routing.core.impl.GraphRoute;

public final class JsonGraphRoute {

    private JsonGraphRoute() {
    }

    /**
     * The steps of the route in creation order, their titles and labels translated in the locale.
     */
    public static Map<String, Object> getGraphElementsAsMap(GraphRoute route, Locale locale) {
        ResourceBundle messages = messages(locale);
        List<Map<String, Object>> nodes = new ArrayList<>();
        List<Map<String, Object>> transitions = new ArrayList<>();
        DocumentModel doc = route.getDocument();
        for (DocumentModel step : doc.getCoreSession().getChildren(new IdRef(doc.getId()))) {
            if (!"RouteNode".equals(step.getType())) {
                continue;
            }
            Object id = step.getPropertyValue("rnode:nodeId");
            // Each node here keeps only its id and title, and each transition below only its
            // source, target, name and label; the platform's graph also gives each node its
            // position on the diagram.
            nodes.add(map("id", id, "title", translate(messages, step.getPropertyValue("rnode:title"))));
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> stepTransitions = (List<Map<String, Object>>) step.getPropertyValue(
                    "rnode:transitions");
            for (Map<String, Object> t : stepTransitions == null ? List.<Map<String, Object>> of() : stepTransitions) {
                transitions.add(map("nodeSourceId", id, "nodeTargetId", t.get("targetId"), "name", t.get("name"),
                        "label", translate(messages, t.get("label"))));
            }
        }
        return map("nodes", nodes, "transitions", transitions);
    }

    /** The messages bundle of the locale, without falling back to the default locale; null when there is none. */
    private static ResourceBundle messages(Locale locale) {
        try {
            return ResourceBundle.getBundle("messages", locale,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private static Object translate(ResourceBundle messages, Object text) {
        return messages != null && text instanceof String key && messages.containsKey(key) ? messages.getString(key)
                                                                                             : text;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

}
