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
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;

/**
 * (Obfuscated name kept.) The manager of a local service: creates and holds its implementation object and runs
 * actions on it through the class's @UpnpAction methods.
 */
public class a_2 {
    /** UPnP errors: invalid action, invalid arguments, action failed. */
    public static final int INVALID_ACTION = 401;
    public static final int INVALID_ARGS = 402;

    private final LocalService service;
    private final Class<?> serviceClass;
    private Object implementation;

    public a_2(LocalService service, Class<?> serviceClass) {
        this.service = service;
        this.serviceClass = serviceClass;
    }

    public LocalService getService() {
        return service;
    }

    /** The service object, made with its no-argument constructor on first use. */
    public synchronized Object getImplementation() {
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
            UpnpOutputArgument[] outs = method.getAnnotation(UpnpAction.class).out();
            for (UpnpOutputArgument out : outs) {
                Object value = result;
                if (!out.getterName().isEmpty()) {
                    value = result == null ? null : result.getClass().getMethod(out.getterName()).invoke(result);
                } else if (outs.length > 1) {
                    throw new ActionException(ActionException.ACTION_FAILED, "No getter for output " + out.name());
                }
                invocation.setOutput(out.name(), value);
            }
        } catch (ActionException e) {
            invocation.setFailure(e);
        } catch (ReflectiveOperationException | RuntimeException e) {
            invocation.setFailure(new ActionException(ActionException.ACTION_FAILED, "Action " + name + " failed: " + e));
        }
    }

    /** An input (text off the wire, or a value set locally) as the parameter type; missing or bad gives 402. */
    private static Object convert(Object value, Class<?> type, String argument) throws ActionException {
        if (value == null || type.isInstance(value)) {
            if (value == null && type.isPrimitive()) {
                throw new ActionException(INVALID_ARGS, "Invalid Args: missing " + argument);
            }
            return value;
        }
        String s = value.toString().trim();
        try {
            if (type == String.class) {
                return value.toString();
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(s);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(s);
            } else if (type == boolean.class || type == Boolean.class) {
                if (!s.matches("(?i)1|0|true|false|yes|no")) {
                    throw new NumberFormatException(s);
                }
                return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
            } else if (type == UnsignedIntegerFourBytes.class) {
                return new UnsignedIntegerFourBytes(s);
            }
        } catch (RuntimeException e) {
            throw new ActionException(INVALID_ARGS, "Invalid Args: " + argument + "=" + s);
        }
        throw new ActionException(INVALID_ARGS, "Invalid Args: can't convert " + argument + " to " + type.getSimpleName());
    }
}
