/*
 * Finds the concrete classes that a class supplies for a generic type's parameters by walking its
 * generic interfaces and superclass chain depth-first. A map from type variables to the types
 * bound to them is shared along the walk. A type variable that a subclass fills in can therefore
 * be resolved when a superclass or interface passes it on.
 */
package com.ibm.form.nitro.util.generics;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the type arguments that a class gives a generic interface or superclass.
 */
public class GenericsUtil {

    /**
     * @param pGeneric a generic interface or class
     * @param pClass a class that implements or extends it
     * @return the classes given for the type parameters of pGeneric, in their order; an entry is
     *         null where no class is given. Null when pClass does not reach pGeneric with arguments.
     */
    public static Class<?>[] findTypesFor(final Class<?> pGeneric, final Class<?> pClass) {
        // The bindings map starts empty and is filled as the walk descends.
        return findTypesFor(pGeneric, pClass, new HashMap<TypeVariable<?>, Type>());
    }

    private static Class<?>[] findTypesFor(final Class<?> pGeneric, final Type pType,
        final Map<TypeVariable<?>, Type> pBindings) {
        final Class<?> raw;
        if (pType instanceof ParameterizedType) {
            raw = (Class<?>) ((ParameterizedType) pType).getRawType();
            final TypeVariable<?>[] variables = raw.getTypeParameters();
            final Type[] arguments = ((ParameterizedType) pType).getActualTypeArguments();
            final Class<?>[] result = new Class<?>[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                // An argument that is itself a type variable is replaced by what an earlier level
                // bound it to, or by null when nothing did.
                final Type argument = arguments[i] instanceof TypeVariable
                    ? pBindings.get(arguments[i]) : arguments[i];
                pBindings.put(variables[i], argument);
                // A parameterized argument counts as its raw class, for example List<String> gives
                // List.class; wildcards and unresolved variables give null.
                result[i] = argument instanceof ParameterizedType
                    ? (Class<?>) ((ParameterizedType) argument).getRawType()
                    : argument instanceof Class ? (Class<?>) argument : null;
            }
            // For example, a class implementing Gen<String> gives [String.class] as soon as Gen is
            // reached.
            if (raw == pGeneric) {
                return result;
            }
        } else if (pType instanceof Class) {
            raw = (Class<?>) pType;
        } else {
            return null;
        }
        // Interfaces are searched before the superclass, and the first match wins.
        for (final Type type : raw.getGenericInterfaces()) {
            final Class<?>[] result = findTypesFor(pGeneric, type, pBindings);
            if (result != null) {
                return result;
            }
        }
        return raw.getGenericSuperclass() == null
            ? null : findTypesFor(pGeneric, raw.getGenericSuperclass(), pBindings);
    }
}
