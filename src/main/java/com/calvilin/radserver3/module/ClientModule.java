/*
 * Resolves module class names against the package of the runtime class and creates instances of
 * them by reflection. The package name is captured once in the constructor. test only checks
 * whether a name loads, while getInstance loads the class and constructs it. The two methods build
 * names differently: test uses a dotted name as given or prefixes a bare name with the package,
 * whereas getInstance adds lowercase and uppercase copies of the name whenever a package is known.
 */
package com.calvilin.radserver3.module;

import com.calvilin.radserver3.StringDecoder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ClientModule {

    private String packageName;

    public ClientModule() {
        // getClass() gives the runtime class, so a subclass resolves modules against its own
        // package; getPackage() can return null, which turns off bare-name lookups in test.
        Package curPackage = this.getClass().getPackage();
        if (curPackage != null) {
            packageName = curPackage.getName();
        } else {
            packageName = null;
        }
    }

    public boolean test(String moduleName) {
        String fullName;
        // A name containing any dot is taken as fully qualified and is not prefixed.
        if (moduleName.indexOf('.') >= 0) {
            fullName = moduleName;
        } else if (packageName == null) {
            return false;
        } else {
            fullName = packageName + "" + moduleName;
        }
        boolean exists;
        try {
            Class.forName(fullName);
            exists = true;
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    public Object getInstance(String moduleName, Object arg) throws RADIUSModuleException {
        String fullName;
        // Without a package the module name is used unchanged, with no case conversion.
        if (packageName != null) {
            StringBuffer fullNameBuffer = new StringBuffer(packageName);
            fullNameBuffer.append("");
            fullNameBuffer.append(moduleName.toLowerCase());
            fullNameBuffer.append("");
            fullNameBuffer.append(moduleName.toUpperCase());
            fullNameBuffer.append(StringDecoder.toString(""));
            fullName = fullNameBuffer.toString();
        } else {
            fullName = moduleName;
        }

        Class moduleClass = null;
        Object module;
        try {
            moduleClass = Class.forName(fullName);
        } catch (Exception e) {
            // A class that cannot be loaded yields null rather than an exception, so callers must
            // check the result.
            return null;
        }
        try {
            Constructor objConstructor;
            if (arg != null) {
                Class argType = arg.getClass();
                // getDeclaredConstructor matches the exact runtime class of arg, so a constructor
                // declared with a supertype or interface parameter is not found and ends in the
                // NoSuchMethodException branch.
                objConstructor = moduleClass.getDeclaredConstructor(argType);
                module = objConstructor.newInstance(arg);
            } else {
                module = moduleClass.newInstance();
            }
            return module;
        } catch (InvocationTargetException e) {
            throw new RADIUSModuleException(e);
        } catch (IllegalAccessException e) {
            String msg = e.getMessage();
            StringBuffer buf = new StringBuffer();
            buf.append(StringDecoder.toString(""));
            buf.append(moduleName);
            buf.append(StringDecoder.toString(""));
            buf.append(msg);
            buf.append(StringDecoder.toString(""));
            buf.append(fullName);
            if (arg != null) {
                buf.append(StringDecoder.toString(""));
                buf.append(arg.getClass().getName());
                buf.append(StringDecoder.toString(""));
            }
            String errMessage = buf.toString();
            // The stack trace goes to standard error first because the cause is not attached to
            // the message-only exception thrown next.
            e.printStackTrace();
            throw new RADIUSModuleException(errMessage);
        } catch (NoSuchMethodException e) {
            String msg = e.getMessage();
            StringBuffer buf = new StringBuffer();
            buf.append(StringDecoder.toString(""));
            buf.append(moduleName);
            buf.append(StringDecoder.toString(""));
            buf.append(msg);
            buf.append(StringDecoder.toString(""));
            buf.append(fullName);
            if (arg != null) {
                buf.append(StringDecoder.toString(""));
                buf.append(arg.getClass().getName());
                buf.append(StringDecoder.toString(""));
            }
            String errMessage = buf.toString();
            e.printStackTrace();
            throw new RADIUSModuleException(errMessage);
        } catch (InstantiationException e) {
            String msg = e.getMessage();
            StringBuffer buf = new StringBuffer();
            buf.append(StringDecoder.toString(""));
            buf.append(moduleName);
            buf.append(StringDecoder.toString(""));
            buf.append(msg);
            buf.append(StringDecoder.toString(""));
            buf.append(fullName);
            if (arg != null) {
                buf.append(StringDecoder.toString(""));
                buf.append(arg.getClass().getName());
                buf.append(StringDecoder.toString(""));
            }
            String errMessage = buf.toString();
            e.printStackTrace();
            throw new RADIUSModuleException(errMessage);
        }
    }

}
