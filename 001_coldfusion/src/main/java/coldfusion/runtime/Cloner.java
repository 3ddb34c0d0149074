/*
 * Makes copies of runtime values. clone(Cloneable) hands known map and list types to their own
 * clone methods. Any other type is copied by looking up its public no-argument clone method and
 * calling it by reflection. clone(Object) takes a different route by type: Copyable objects clone
 * themselves, throwables become a map, Java arrays and queries get shallow copies, and every other
 * value is returned as the same reference.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryTable;
import coldfusion.util.RuntimeWrapper;

import com.cydarex.cfx.Query;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Vector;

public class Cloner {

    /**
     * getMethod finds only public methods, including inherited ones, so a class whose clone stays
     * protected makes this throw NoSuchMethodException.
     */
    private static Method findCloneMethod(Object obj) throws NoSuchMethodException {

        Class[] argTypes = new Class[]{};
        Class cls = obj.getClass();
        return cls.getMethod("clone", argTypes);
    }

    private static Object callCloneMethod(Method method, Object obj) throws Throwable {

        // Call the clone method.
        Object[] args = new Object[]{};
        try {
            // A failure inside clone arrives wrapped in InvocationTargetException. The catch below
            // rethrows the underlying Exception or Error unchanged and wraps any other Throwable
            // in RuntimeWrapper.
            return method.invoke(obj, args);
        } catch (InvocationTargetException wrapper) {
            try {
                // Invocation Target Exception is not useful.
                throw wrapper.getTargetException();
            } catch (Exception e) {
                throw e;
            } catch (Error e) {
                throw e;
            } catch (Throwable o) {
                throw new RuntimeWrapper(o);
            }
        }
    }


    public static Object clone(Cloneable obj) throws Throwable
    {
        Method m;

        // Known collection types are cloned directly, others through their public clone method.
        if (obj instanceof CloneableMap)
        {
            return ((CloneableMap)obj).clone();
        }
        else if ((obj instanceof HashMap))
        {
            return ((HashMap)obj).clone();
        }
        else if ((obj instanceof Hashtable))
        {
            return ((Hashtable)obj).clone();
        }

        if( obj instanceof ArrayList ) {
            return ((ArrayList) obj).clone();
        }
        if ( obj instanceof LinkedList ) {
            return ((LinkedList) obj).clone();
        }
        if ( obj instanceof Vector ) {
            return ((Vector) obj).clone();
        }

        // Fallback for any other Cloneable, so the result's type and depth of copy depend entirely
        // on that class's own clone.
        m = findCloneMethod(obj);

        return callCloneMethod(m, obj);
    }


    /**
     * Clone an object: Copyable objects through their own clone, throwables as a map,
     * arrays and queries as shallow copies; anything else is returned as is.
     */
    public static Object clone(Object obj) throws CloneNotSupportedException
    {
        // A null input is returned as null rather than rejected.
        if (Objects.isNull(obj)) {
            return obj;
        }
        if( obj instanceof Copyable) {
            return ((Copyable) obj).clone();
        }

        if( obj instanceof Throwable ) {
            // The copy of a throwable is a map built by Cast._Map, not an exception object, so
            // callers must not cast the result back to Throwable.
            return Cast._Map(obj);
        }

        if (obj.getClass().isArray()) {
            // Checked before the query test, so an array is always copied element by element.
            return getJavaArrayClone(obj);
        }
        if (CFPage.IsQuery(obj)) {
            return handleQueryObjects(obj);
        }

        return obj;
    }

    /**
     * QueryTable inputs use their own shallow copy, and other query objects are cast to Query and
     * wrapped in a new QueryTable. Any exception, including a failed cast, is rethrown as
     * UnableToCloneException.
     */
    private static QueryTable handleQueryObjects(Object originalQuery) {
        try {
            if (originalQuery instanceof QueryTable)
                return ((QueryTable) originalQuery).getShallowCopy();
            else {
                return new QueryTable((Query) originalQuery);
            }
        } catch (Exception e) {
            throw new UnableToCloneException(e);
        }
    }

    /**
     * The new array has the same component type and length, and System.arraycopy fills it. For
     * example, an int[3] holding 1, 2, 3 becomes a new int[3] holding 1, 2, 3. Object elements are
     * shared, not copied.
     */
    private static Object getJavaArrayClone(Object obj) {
        int len = Array.getLength(obj);
        Object clonedObject = Array.newInstance(obj.getClass().getComponentType(), len);
        System.arraycopy(obj, 0, clonedObject, 0, len);
        return clonedObject;
    }

    public static class UnableToCloneException extends ExpressionException {
        public UnableToCloneException(Throwable throwable) {
            super(throwable);
        }
    }
}
