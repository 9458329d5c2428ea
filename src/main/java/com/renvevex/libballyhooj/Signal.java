/*
 * Finds a method by name on an object's runtime class when constructed, reshaping the argument
 * list to fit that method, then calls it by reflection on demand. The constructor scans the
 * methods declared directly on the class and keeps the first one that fits. A method fits if the
 * arguments match its parameters as given, if trailing arguments can be packed into a final
 * parameter that accepts Object[], or if a trailing Object[] argument can be spread across the
 * parameters. It stores the possibly rewritten argument array. invoke then runs that method on the
 * stored target with the stored arguments, so it relies on the constructor having succeeded.
 */
package com.renvevex.libballyhooj;

import com.renvevex.libballyhooj.exceptions.SignalException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import timber.log.Timber;

public class Signal {
    /**
     * Set only when a declared method fits. If none fits the constructor throws, so every
     * constructed Signal has one.
     */
    private Method mMethod;
    private Object mClassObject;
    /**
     * Starts as the caller's arguments. It is replaced by a repacked array only when the varargs
     * or expansion path selects the method, so invoke sees the final shape.
     */
    private Object[] mArgs;

    public Signal(Object classObj, String methodName, Object... args) throws SignalException {

        mClassObject = classObj;
        mArgs = args;

        Timber.v("Searching for method: %s", methodName);
        for(Object o: mArgs) {
            Timber.v("  %s", o);
        }
        // getDeclaredMethods returns only methods declared on this exact class, private ones
        // included, in no guaranteed order. Inherited methods are never found, and among overloads
        // the first fitting one encountered wins.
        for(Method m: classObj.getClass().getDeclaredMethods()) {
            if(methodName.equals(m.getName())) {
                Class[] params = m.getParameterTypes();
                Timber.v("args: " + mArgs.length + "  m.params: " + params.length);
                // A call with no arguments matches a parameterless overload here. Against a method
                // whose only parameter accepts Object[], it instead reaches the varargs path and
                // gets an empty array.
                if((mArgs == null || mArgs.length == 0) && params.length == 0) {
                    Timber.d("found a method with no prameters");
                    mMethod = m;
                    break;
                } else {
                    // The strict path needs equal counts, a last parameter that cannot hold an
                    // Object[], and a last argument that is not an array. Object, Serializable and
                    // Cloneable all accept Object[], so a method whose last parameter is Object
                    // goes to the else branch instead.
                    int len = params.length;
                    boolean found = false;
                    // Check simple case, clean parameter match
                    if(mArgs.length == params.length &&
                       !(len > 0 && params[len - 1].isAssignableFrom(Object[].class)) &&
                       !(mArgs.length > 0 && mArgs[mArgs.length - 1] instanceof Object[])) {
                        Timber.v("found matching number of parameters");
                        found = true;
                        for (int i = 0; i < mArgs.length; i++) {
                            // Each argument's runtime class must be assignable to the parameter
                            // type, so a boxed Integer never fits an int parameter on this path. A
                            // null is checked as "" via nullCheckObject, so it fits String, Object
                            // or CharSequence parameters but not, for example, Integer.
                            if (!params[i].isAssignableFrom(nullCheckObject(mArgs[i]).getClass())) {
                                Timber.d(">>>>>>> param " + i + " is a " + params[i].getClass());
                                Timber.d(">>>>>>> mArgs " + i + " is a " + nullCheckObject(mArgs[i]).getClass());
                                Timber.v("but found incorrect parameter type");
                                found = false;
                                break;
                            }
                        }
                    } else {
                        Timber.v("found a method with different parameters, checking for varargs or expansion");
                        // Check for simple match
                        if(mArgs.length == params.length) {
                            Timber.v("found matching number of parameters");
                            found = true;
                            for (int i = 0; i < mArgs.length; i++) {
                                if (!params[i].isAssignableFrom(nullCheckObject(mArgs[i]).getClass())) {
                                    Timber.d(">>>>>>> param " + i + " is a " + params[i].getClass());
                                    Timber.d(">>>>>>> mArgs " + i + " is a " + nullCheckObject(mArgs[i]).getClass());
                                    found = false;
                                    Timber.v("but found incorrect parameter type");
                                    break;
                                }

                            }
                            if(found) Timber.v("found an arg match");
                        }
                        // Check for varargs
                        if(!found && len > 0 && params[len-1].isAssignableFrom(Object[].class)) {
                            Timber.v("This method takes varargs, will try to modify parameters");
                            // At least len-1 leading arguments are needed to fill the fixed
                            // parameters; otherwise this overload is skipped and the scan moves
                            // on.
                            if (mArgs.length < len - 1) {
                                Timber.v("Not enough base parameters");
                                continue;
                            }

                            found = true;
                            for (int i = 0; i < len - 1; i++) {
                                if(!params[i].isAssignableFrom(nullCheckObject(mArgs[i]).getClass())) {
                                    Timber.v("Base parameter didn't match");
                                    found = false;
                                    break;
                                }
                            }
                            // Continuing here leaves mArgs untouched for the next candidate.
                            if(!found) continue;

                            // Populate the Args with the modifications
                            Object[] newargs = new Object[len];
                            System.arraycopy(mArgs, 0, newargs,0,len-1);
                            int remaining = mArgs.length - (len - 1);
                            if(remaining < 0) remaining = 0;
                            // create new array for the varargs
                            Object[] varargs = new Object[remaining];
                            System.arraycopy(mArgs,len-1,varargs,0,remaining);
                            newargs[len-1] = varargs;
                            // mArgs is replaced only after every base check passes, and found is
                            // then true so the loop stops at this method. A skipped overload
                            // therefore never sees rewritten arguments.
                            mArgs = newargs;
                            Timber.v("successfully modified parameters");
                        }
                        // Check for arg expansion
                        else if(!found && mArgs.length > 0 &&
                                mArgs[mArgs.length - 1] instanceof Object[]) {
                            Timber.v("Trying to expand the arguments for this method");
                            // copy new position of arguments to account for the extra
                            Object[] varargs = (Object[])mArgs[mArgs.length-1];
                            if(mArgs.length-1 + varargs.length != len) {
                                Timber.v("unable to expand arguments");
                                continue;
                            }
                            Object[] newargs = new Object[len];
                            System.arraycopy(mArgs, 0, newargs,0,mArgs.length-1);
                            System.arraycopy(varargs,0,newargs,mArgs.length-1,varargs.length);
                            boolean typesMatch = true;
                            for (int i = 0; i < len; i++) {
                                // Unlike the other paths, this check lets nulls and primitive
                                // parameters through. An int parameter therefore accepts an
                                // expanded Integer, which Method.invoke unboxes.
                                if (newargs[i] != null && !params[i].isPrimitive() &&
                                    !params[i].isAssignableFrom(newargs[i].getClass())) {
                                    typesMatch = false;
                                    break;
                                }
                            }
                            if(!typesMatch) {
                                Timber.v("expanded parameter type didn't match");
                                continue;
                            }
                            mArgs=newargs;
                            found = true;
                            Timber.v("successfull expanded the parameters");
                        }
                        else if(!found) {
                            Timber.v("No varargs or expanding available");
                            continue;
                        }
                    }
                    if(found) {
                        mMethod = m;
                        break;
                    }
                }
            }
        }

        // If no declared method fit, construction fails with SignalException instead of returning
        // a Signal without a method.
        if (mMethod != null) return;

        Timber.d("Signal: NoSuchMethod: %s", methodName);
        throw new SignalException("No such method: " + methodName + "===");
    }

    /**
     * Used only for type checks. The stored argument stays null and is passed to the method as
     * null.
     */
    private Object nullCheckObject(Object obj) {

        // Tries to return any arguments passed as an Object type, but returns
        // "" instead of 'null', so that it can figure out whether or not the
        // Method's parameter type is compatible with the argument type.
        return (obj == null) ? "" : obj;
    }

    /**
     * Can be called repeatedly; each call runs the same method with the same stored array.
     * setAccessible lets private and other non-public declared methods run. Returns the method's
     * result, boxed for primitives, or null for a void method.
     */
    public Object invoke() throws Exception {

        Object result;
        try {
            mMethod.setAccessible(true);
            result = mMethod.invoke(mClassObject, mArgs);
        } catch (InvocationTargetException e) {
            // Invoke() throws an InvocationTargetException if the method
            // throws anything.  Unwrap it so that we get what the actual
            // method threw back
            Throwable target = e.getTargetException();
            // Errors are rethrown as they are, and any other cause is rethrown under its own type.
            // For example, an IOException thrown by the target reaches the caller as that
            // IOException, not wrapped.
            if (target instanceof Error) throw (Error) target;
            throw (Exception) target;
        } catch (IllegalAccessException|IllegalArgumentException e) {
            // Access and argument-mismatch failures raised by reflection itself pass through
            // unchanged.
            throw e;
        }
        return result;
    }
}
