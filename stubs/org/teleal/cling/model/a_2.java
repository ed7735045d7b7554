// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.teleal.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.teleal.cling.binding.annotations.UpnpAction;
import org.teleal.cling.binding.annotations.UpnpInputArgument;
import org.teleal.cling.binding.annotations.UpnpOutputArgument;
import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.LocalService;

/**
 * (Obfuscated name kept.) The manager of a local service: creates and holds its implementation object and runs
 * actions on it through the class's @UpnpAction methods.
 */
public class a_2 {
    /** UPnP errors: invalid action, invalid arguments. */
    public static final int INVALID_ACTION = 401;
    public static final int INVALID_ARGS = 402;

    private final Class<?> serviceClass;
    private Object implementation;

    /** service is the one read from serviceClass; its actions are run on serviceClass's methods. */
    public a_2(LocalService service, Class<?> serviceClass) {
        this.serviceClass = serviceClass;
    }

    /** The service object, made with its no-argument constructor on first use. */
    private synchronized Object getImplementation() {
        if (implementation == null) {
            try {
                implementation = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't instantiate " + serviceClass, e);
            }
        }
        return implementation;
    }

    /** Runs the invocation's action: its outputs are set, or its failure (an ActionException with the UPnP code). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void execute(ActionInvocation invocation) {
        String name = invocation.getAction().getName();
        try {
            Method method = null;
            for (Method m : AnnotationLocalServiceBinder.actionMethods(serviceClass)) {
                if (AnnotationLocalServiceBinder.actionName(m).equals(name)) {
                    method = m;
                }
            }
            if (method == null) {
                throw new ActionException(INVALID_ACTION, "Invalid Action: " + name);
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                UpnpInputArgument in = AnnotationLocalServiceBinder.input(method.getParameterAnnotations()[i]);
                ActionArgumentValue value = invocation.getInput(in.name());
                args[i] = convert(value == null ? null : value.getValue(), types[i], in.name());
            }
            Object result;
            try {
                result = method.invoke(getImplementation(), args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof ActionException) {
                    throw (ActionException) e.getCause();
                }
                throw new ActionException(ActionException.ACTION_FAILED, "Action " + name + " failed: " + e.getCause());
            }
            for (UpnpOutputArgument out : method.getAnnotation(UpnpAction.class).out()) {
                Object value = result;
                if (!out.getterName().isEmpty()) {
                    value = result == null ? null : result.getClass().getMethod(out.getterName()).invoke(result);
                }
                invocation.setOutput(out.name(), value);
            }
        } catch (ActionException e) {
            invocation.setFailure(e);
        } catch (ReflectiveOperationException | RuntimeException e) {
            invocation.setFailure(new ActionException(ActionException.ACTION_FAILED, "Action " + name + " failed: " + e));
        }
    }

    /** An input (text off the wire) as the parameter type (String or long); missing or bad gives 402. */
    private static Object convert(Object value, Class<?> type, String argument) throws ActionException {
        if (value == null || type == String.class) {
            if (value == null && type.isPrimitive()) {
                throw new ActionException(INVALID_ARGS, "Invalid Args: missing " + argument);
            }
            return value == null ? null : value.toString();
        }
        if (type == long.class || type == Long.class) {
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                throw new ActionException(INVALID_ARGS, "Invalid Args: " + argument + "=" + value);
            }
        }
        throw new ActionException(INVALID_ARGS, "Invalid Args: can't convert " + argument + " to " + type.getSimpleName());
    }
}
