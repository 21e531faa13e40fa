// Part of the stand-in for the Renterio platform: runs the deployed Automation operations.
package org.renterio.ecm.automation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.automation.core.annotations.Param;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.RenterioException;

public class AutomationService {

    private final Map<String, Class<?>> operations = new HashMap<>();

    public void addOperation(Class<?> type) {
        operations.put(type.getAnnotation(Operation.class).id(), type);
    }

    /**
     * Creates the operation, sets its @Context session and its @Param fields, and calls its @OperationMethod; an
     * exception thrown by the operation comes out as itself.
     */
    public Object run(CoreSession session, String operationId, Map<String, ?> params) {
        Class<?> type = operations.get(operationId);
        if (type == null) {
            throw new RenterioException("No operation " + operationId);
        }
        try {
            Object operation = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                Param param = field.getAnnotation(Param.class);
                field.setAccessible(true);
                if (field.isAnnotationPresent(Context.class)) {
                    field.set(operation, session);
                } else if (param != null) {
                    if (param.required() && params.get(param.name()) == null) {
                        throw new RenterioException("Missing parameter " + param.name() + " of " + operationId);
                    }
                    // The value is set as given, where the platform converts it to the field's
                    // type.
                    field.set(operation, params.get(param.name()));
                }
            }
            // The first @OperationMethod is called with no input, where the platform picks the
            // method matching the input type and passes the input.
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(OperationMethod.class)) {
                    return method.invoke(operation);
                }
            }
            throw new RenterioException("No @OperationMethod in " + type.getName());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw new RenterioException("Cannot run " + operationId, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RenterioException("Cannot run " + operationId, e);
        }
    }

}
