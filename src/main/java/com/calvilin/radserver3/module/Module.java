/*
 * Loads module classes by name and constructs them by reflection, optionally passing a
 * ServerConfig to their constructors. When built with a server, the constructor records a
 * one-element parameter type and value pair that getInstance uses whenever no explicit argument is
 * given. A class that fails to load gives false from test or null from getInstance. Construction
 * failures become RADIUSServerException with a message naming the module and the resolved class.
 */
package com.calvilin.radserver3.module;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.ServerConfig;
import com.calvilin.radserver3.RADIUSServerException;
import com.calvilin.radserver3.radutil.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Module {

    private String packageName;
    /**
     * Both stay null with the no-argument constructor, which makes getInstance fall back to the
     * module's no-argument constructor.
     */
    private Class[] argTypes;
    private Object[] argValues;
    /**
     * Package-private; set only by the ServerConfig constructor.
     */
    ServerConfig server;

    public Module() {
        Package curPackage = this.getClass().getPackage();
        if (curPackage != null) {
            packageName = curPackage.getName();
        } else {
            packageName = null;
        }
    }

    public Module(ServerConfig server) {
        this();
        this.server = server;
        argTypes = new Class[1];
        // The exact runtime class of the server is recorded, so a module must declare a
        // constructor with that exact parameter type; a null server makes this call throw
        // NullPointerException.
        argTypes[0] = server.getClass();
        argValues = new Object[1];
        argValues[0] = server;
    }

    public boolean test(String moduleName) {
        String fullName;
        // A dotted name is used as given; a bare name needs a known package, otherwise the result
        // is false.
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

    public Object getInstance(String moduleName, Object arg) throws RADIUSServerException {
        String fullName;
        // When a package is known the name is assembled from it plus lowercase and uppercase
        // copies of moduleName; otherwise moduleName is used unchanged.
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

        Class moduleClass;
        try {
            moduleClass = Class.forName(fullName);
        } catch (Exception e) {
            // Load failure returns null, so callers must test the result before use.
            return null;
        }

        Constructor objConstructor = null;
        try {
            Object module;
            // An explicit arg takes precedence over the stored server: with both present, only the
            // constructor taking arg's runtime class is tried.
            if (arg != null) {
                Class argType = arg.getClass();
                objConstructor = moduleClass.getDeclaredConstructor(argType);
                Object[] constArgs = new Object[1];
                constArgs[0] = arg;
                module = objConstructor.newInstance(constArgs);
            } else if (argTypes != null) {
                // Ends in NoSuchMethodException when the module lacks a constructor for the
                // server's exact class.
                objConstructor = moduleClass.getDeclaredConstructor(argTypes);
                module = objConstructor.newInstance(argValues);
            } else {
                module = moduleClass.newInstance();
            }
            return module;
        } catch (InstantiationException e) {
            StringBuffer buf = new StringBuffer();
            buf.append(StringDecoder.toString(""));
            buf.append(moduleName);
            buf.append(StringDecoder.toString(""));
            buf.append(moduleClass.getName());
            if (arg != null) {
                buf.append(StringDecoder.toString(""));
                buf.append(arg.getClass().getName());
                buf.append("");
            }
            throw new RADIUSServerException(buf.toString());
        } catch (IllegalArgumentException e) {
            StringBuffer buf = new StringBuffer();
            buf.append(StringDecoder.toString(""));
            buf.append(moduleName);
            buf.append(StringDecoder.toString(""));
            buf.append(moduleClass.getName());
            if (arg != null) {
                buf.append("");
                buf.append(arg.getClass().getName());
                buf.append("");
            }
            throw new RADIUSServerException(buf.toString());
        } catch (InvocationTargetException e) {
            StringBuffer buf = new StringBuffer();
            buf.append(StringDecoder.toString(""));
            buf.append(moduleName);
            buf.append(StringDecoder.toString(""));
            buf.append(moduleClass.getName());
            if (arg != null) {
                buf.append("");
                buf.append(arg.getClass().getName());
                buf.append("");
            }
            // The failure raised inside the module constructor is unwrapped, and its stack dump is
            // appended to the message because it is not attached as a cause.
            Throwable throwable = e.getTargetException();
            buf.append(StringDecoder.toString(""));
            buf.append(Util.dumpStack(throwable));
            throw new RADIUSServerException(buf.toString());
        } catch (IllegalAccessException e) {
            StringBuffer buf = new StringBuffer();
            buf.append(StringDecoder.toString(""));
            buf.append(moduleName);
            buf.append(StringDecoder.toString(""));
            buf.append(moduleClass.getName());
            if (arg != null) {
                buf.append("");
                buf.append(arg.getClass().getName());
                buf.append("");
            }
            buf.append(StringDecoder.toString(""));
            throw new RADIUSServerException(buf.toString());
        } catch (NoSuchMethodException e) {
            StringBuffer buf = new StringBuffer();
            buf.append(StringDecoder.toString(""));
            buf.append(moduleName);
            buf.append(StringDecoder.toString(""));
            buf.append(moduleClass.getName());
            if (arg != null) {
                buf.append(StringDecoder.toString(""));
                buf.append(arg.getClass().getName());
                buf.append("");
            }
            buf.append(StringDecoder.toString(""));
            throw new RADIUSServerException(buf.toString());
        }
    }

}
