// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.teleal.cling.model.j;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.ActionArgument;
import org.teleal.cling.model.meta.LocalService;
import org.teleal.cling.model.meta.StateVariable;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.model.types.UDAServiceType;

/**
 * Reads a local service from its implementation class: @UpnpService gives type and id, @UpnpStateVariables the
 * state table, and each public @UpnpAction method an action with its @UpnpInputArgument parameters and
 * @UpnpOutputArgument outputs. Every argument must name a declared state variable.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AnnotationLocalServiceBinder {

    public LocalService read(Class<?> clazz) throws j {
        UpnpService service = clazz.getAnnotation(UpnpService.class);
        if (service == null) {
            throw new j("Given class is not an @UpnpService: " + clazz.getName());
        }
        Map<String, StateVariable> variables = new LinkedHashMap<>();
        UpnpStateVariables declared = clazz.getAnnotation(UpnpStateVariables.class);
        // Only the class-level @UpnpStateVariables list is read. Cling also takes
        // @UpnpStateVariable placed on fields of the service class, which this stub ignores, so an
        // argument whose state variable is declared only on a field fails in argument() here.
        for (UpnpStateVariable v : declared == null ? new UpnpStateVariable[0] : declared.value()) {
            variables.put(v.name(), new StateVariable(v.name(), v.datatype(), v.sendEvents()));
        }
        List<Action> actions = new ArrayList<>();
        for (Method m : actionMethods(clazz)) {
            List<ActionArgument> args = new ArrayList<>();
            Annotation[][] params = m.getParameterAnnotations();
            for (int i = 0; i < params.length; i++) {
                UpnpInputArgument in = input(params[i]);
                if (in == null) {
                    throw new j("Parameter " + i + " of " + m + " is not an @UpnpInputArgument");
                }
                args.add(argument(in.name(), in.stateVariable(), ActionArgument.Direction.IN, variables, m));
            }
            for (UpnpOutputArgument out : m.getAnnotation(UpnpAction.class).out()) {
                args.add(argument(out.name(), out.stateVariable(), ActionArgument.Direction.OUT, variables, m));
            }
            actions.add(new Action(actionName(m), args.toArray(new ActionArgument[0])));
        }
        return new LocalService(new UDAServiceType(service.serviceType().value(), service.serviceType().version()),
                new UDAServiceId(service.serviceId().value()), actions.toArray(new Action[0]),
                variables.values().toArray(new StateVariable[0]));
    }

    /** The public @UpnpAction methods of the class, by action name. */
    public static List<Method> actionMethods(Class<?> clazz) {
        List<Method> list = new ArrayList<>();
        for (Method m : clazz.getMethods()) {
            if (m.isAnnotationPresent(UpnpAction.class)) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparing(AnnotationLocalServiceBinder::actionName));
        return list;
    }

    public static String actionName(Method m) {
        String name = m.getAnnotation(UpnpAction.class).name();
        if (name.isEmpty()) {
            name = Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
        }
        return name;
    }

    public static UpnpInputArgument input(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a instanceof UpnpInputArgument) {
                return (UpnpInputArgument) a;
            }
        }
        return null;
    }

    private static ActionArgument argument(String name, String stateVariable, ActionArgument.Direction direction,
                                           Map<String, StateVariable> variables, Method m) throws j {
        String related = stateVariable.isEmpty() ? "A_ARG_TYPE_" + name : stateVariable;
        if (!variables.containsKey(related)) {
            throw new j("Argument " + name + " of " + m.getName() + " names an undeclared state variable: " + related
                    + " (declared: " + Arrays.toString(variables.keySet().toArray()) + ")");
        }
        return new ActionArgument(name, related, direction);
    }
}
