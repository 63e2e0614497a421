// Stand-in for the Facebook SDK 3.x (sign-in service): a graph object, a view of a JSONObject from
// the stand-in's graph (FakeGraph). Typed views such as GraphUser are dynamic proxies whose getters
// read the property of the same name (getId reads "id").
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

public interface GraphObject {
    Object getProperty(String propertyName);

    <T extends GraphObject> T getPropertyAs(String propertyName, Class<T> graphObjectClass);

    <T> GraphObjectList<T> getPropertyAsList(String propertyName, Class<T> graphObjectClass);

    <T extends GraphObject> T cast(Class<T> graphObjectClass);

    final class Factory {
        private Factory() {
        }

        public static GraphObject create(JSONObject json) {
            return create(json, GraphObject.class);
        }

        public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
            return graphObjectClass.cast(Proxy.newProxyInstance(GraphObject.class.getClassLoader(),
                    new Class<?>[] {graphObjectClass}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if (name.equals("getProperty")) {
                                return property(json, (String) args[0]);
                            } else if (name.equals("getPropertyAs")) {
                                Object value = json.opt((String) args[0]);
                                return value instanceof JSONObject
                                        ? create((JSONObject) value, ((Class<?>) args[1]).asSubclass(GraphObject.class)) : null;
                            } else if (name.equals("getPropertyAsList")) {
                                Object value = json.opt((String) args[0]);
                                return value instanceof JSONArray ? list((JSONArray) value, (Class<?>) args[1]) : null;
                            } else if (name.equals("cast")) {
                                return create(json, ((Class<?>) args[0]).asSubclass(GraphObject.class));
                            } else if (name.equals("equals")) {
                                return proxy == args[0];
                            } else if (name.equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            } else if (name.equals("toString")) {
                                return "GraphObject" + json;
                            } else if (name.startsWith("get") && name.length() > 3) {
                                // A typed getter: getId reads "id".
                                Object value = property(json, Character.toLowerCase(name.charAt(3)) + name.substring(4));
                                // The SDK maps getFirstName to "first_name". Here only the first
                                // letter is lowered, so getFirstName reads "firstName". Setters
                                // and any other unknown method throw
                                // UnsupportedOperationException.
                                return value != null && method.getReturnType() == String.class ? String.valueOf(value) : value;
                            }
                            throw new UnsupportedOperationException(name);
                        }
                    }));
        }

        private static Object property(JSONObject json, String name) {
            Object value = json.opt(name);
            return value == JSONObject.NULL ? null : value;
        }

        private static <T> GraphObjectList<T> list(JSONArray array, Class<T> elementClass) {
            GraphObjectList<T> list = new JsonList<T>();
            for (int i = 0; i < array.length(); i++) {
                Object value = array.opt(i);
                if (value instanceof JSONObject && GraphObject.class.isAssignableFrom(elementClass)) {
                    value = create((JSONObject) value, elementClass.asSubclass(GraphObject.class));
                } else if (value == JSONObject.NULL) {
                    value = null;
                }
                list.add(elementClass.cast(value));
            }
            return list;
        }

        private static final class JsonList<T> extends ArrayList<T> implements GraphObjectList<T> {
        }
    }
}
