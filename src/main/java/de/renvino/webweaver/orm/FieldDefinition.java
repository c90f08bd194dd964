/*
 * Builds and caches, per model class, a list of persistable fields found by reflection. Each entry
 * holds the field's name, its Java type simple name, and a getter and setter matched
 * case-insensitively. getDefinitionForObject and getDefinitionFor read a static cache keyed by
 * class name and fill it through getFieldDefinitions, which recurses into superclasses so that
 * inherited fields follow the class's own. The static helpers map a Java type name to an SQLite
 * column type, read a typed value from a Cursor column, and render a value as an SQL literal; the
 * instance overloads pass in the stored name and type.
 */
package de.renvino.webweaver.orm;

import android.database.Cursor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FieldDefinition {
    private String name;
    private String type;

    private Method getter;
    private Method setter;
    /**
     * Shared by all callers for the life of the process. An entry, once stored, is never
     * recomputed, and that includes an empty list produced after a failed class lookup.
     */
    private static HashMap<String, ArrayList<FieldDefinition>> fieldDefinitions = new HashMap<>();

    public FieldDefinition(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static ArrayList<FieldDefinition> getDefinitionForObject(AbstractModelObject object) {
        String className = object.getClass().getName();
        return getDefinitionFor(className);
    }

    /**
     * Returns null only for a null class name; otherwise it returns the cached list, computing and
     * storing it on the first request.
     */
    public static ArrayList<FieldDefinition> getDefinitionFor(String className) {
        if (className != null) {
            if (fieldDefinitions.get(className) != null) {
                return fieldDefinitions.get(className);
            } else {
                ArrayList<FieldDefinition> ret = getFieldDefinitions(className);
                fieldDefinitions.put(className, ret);
                return ret;
            }
        }

        return null;
    }

    private static ArrayList<FieldDefinition> getFieldDefinitions(String className) {
        ArrayList<FieldDefinition> ret = new ArrayList<>();

        try {
            Class objectClass = Class.forName(className);

            Field[] fields = objectClass.getDeclaredFields();
            Method[] methods = objectClass.getDeclaredMethods();

            for (Field f : fields) {
                // Keeps a field only if it is not named ID and its type's simple name maps to a
                // column type, so types such as int[] or a model reference type are skipped.
                if (!f.getName().equals("ID") && f.getType().getSimpleName() != null && getDatabaseType(f.getType().getSimpleName()) != null) { // No 'ID' Field
                    // Names starting with temp are dropped, with templateId as the one exception.
                    if (!f.getName().startsWith("temp") || f.getName().equals("templateId")) { // No 'temp' fields
                        if (!f.getName().equals("serialVersionUID")) {
                            // Fields annotated with @Ignore are skipped
                            boolean ignored = false;
                            for (Annotation a : f.getAnnotations()) {
                                // Matches on simple name only, so an annotation called Ignore from
                                // any package excludes the field.
                                if (a.annotationType().getSimpleName().equals("Ignore")) {
                                    ignored = true;
                                    break;
                                }
                            }
                            if (ignored) {
                                continue;
                            }

                            FieldDefinition fd = new FieldDefinition(f.getName(), f.getType().getSimpleName());
                            // Accessors are matched by lowercasing both sides, so a field userName
                            // pairs with getUserName or getusername. When several declared methods
                            // match, as with overloads, the last one in getDeclaredMethods order
                            // wins. A field with no match keeps a null getter or setter.
                            String getterName = ("get" + f.getName()).toLowerCase(Locale.getDefault());
                            String setterName = ("set" + f.getName()).toLowerCase(Locale.getDefault());
                            for (Method method : methods) {
                                if (method.getName().toLowerCase(Locale.getDefault()).equals(getterName)) {
                                    fd.setGetter(method);
                                }
                                if (method.getName().toLowerCase(Locale.getDefault()).equals(setterName)) {
                                    fd.setSetter(method);
                                }
                            }

                            ret.add(fd);
                        }
                    }
                }
            }

            Class superclass = objectClass.getSuperclass();
            if (superclass != null) {
                // Goes through the cache, so the superclass list is computed once and reused, and
                // its entries are appended after this class's own. The chain ends at Object, which
                // contributes nothing.
                ArrayList<FieldDefinition> superclassDefinitions = FieldDefinition.getDefinitionFor(superclass.getName());
                ret.addAll(superclassDefinitions);
            }

        } catch (ClassNotFoundException e) {
            // Even on failure the list built so far (empty here) is returned, and the caller
            // caches it.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Collects the declared methods of the class and all of its superclasses into one array, with
     * earlier classes first. Example: A declares 2 methods and its superclass B declares 3. The
     * first call builds a 2-slot array, and the recursion into B builds 5 slots with A's methods
     * at indices 0–1 and B's at 2–4, continuing up to Object.
     */
    public static Method[] getMethodsForClass(Class<?> objectClass, Method[] currentMethods) {
        Method[] methods = objectClass.getDeclaredMethods();

        Method[] methodsNew = new Method[methods.length + (currentMethods != null ? currentMethods.length : 0)];

        if (currentMethods != null) {
            for (int i = 0; i < currentMethods.length; i++) {
                methodsNew[i] = currentMethods[i];
            }
        }

        for (int i = 0; i < methods.length; i++) {
            methodsNew[i + (currentMethods != null ? currentMethods.length : 0)] = methods[i];
        }

        Class superClass = objectClass.getSuperclass();
        if (superClass != null) {
            return getMethodsForClass(superClass, methodsNew);
        }
        return methodsNew;
    }

    public String getDatabaseType() {
        return getDatabaseType(this.type);
    }

    /**
     * Maps Java type simple names to SQLite storage classes: booleans, ints, longs and Date become
     * INTEGER, float and double become REAL, and String becomes TEXT. Any other type yields null,
     * which marks it as not persistable.
     */
    public static String getDatabaseType(String type) {
        switch (type) {
            case "Boolean":
            case "boolean":
                return "INTEGER";
            case "String":
                return "TEXT";
            case "float":
            case "Float":
                return "REAL";
            case "long":
            case "Long":
                return "INTEGER";
            case "int":
            case "Integer":
                return "INTEGER";
            case "double":
            case "Double":
                return "REAL";
            case "Date":
                return "INTEGER";
        }

        return null;
    }

    public boolean isNumeric() {
        return isNumeric(this.type);
    }

    /**
     * True for every mapped type except TEXT, so an unmapped type counts as non-numeric and is
     * quoted by escapedValue.
     */
    public static boolean isNumeric(String type) {
        String databaseType = getDatabaseType(type);
        return databaseType != null && !databaseType.equals("TEXT");
    }

    public Object getObjectFromCursor(Cursor c) {
        return getObjectFromCursor(c, this.name, this.type);
    }

    public static Object getObjectFromCursor(Cursor c, String columnName, String type) {
        int colIndex = c.getColumnIndex(columnName);
        // A column missing from the cursor yields null rather than an exception.
        if (colIndex < 0) {
            return null;
        }

        switch (type) {
            case "Boolean":
            case "boolean":
                // Only a stored 1 reads as true; any other integer, such as 0 or 2, gives false.
                return c.getInt(colIndex) == 1;
            case "String":
                // SQL NULL becomes an empty string, so a present String column never yields null.
                return c.isNull(colIndex) ? "" : c.getString(colIndex);
            case "float":
            case "Float":
                return c.getFloat(colIndex);
            case "long":
            case "Long":
                return c.getLong(colIndex);
            case "int":
            case "Integer":
                return c.getInt(colIndex);
            case "double":
            case "Double":
                return c.getDouble(colIndex);
            case "Date":
                // Stored values are seconds since the epoch, so 1500 becomes new Date(1500000) in
                // milliseconds. NULL and 0 both give null.
                return c.isNull(colIndex) ? null : c.getLong(colIndex) == 0 ? null : new Date(c.getLong(colIndex) * 1000);
            default:
                return null;
        }
    }

    public static String escapedValue(String type, String value) {
        // Numeric values are inserted as written. Everything else is wrapped in single quotes with
        // embedded quotes doubled, so it's becomes 'it''s'.
        if (isNumeric(type)) {
            return value;
        } else {
            return "'" + value.replace("'", "''") + "'";
        }
    }

    public String escapedValue(String value) {
        return escapedValue(this.type, value);
    }

    // Getter, Setter
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Method getGetter() {
        return getter;
    }

    public void setGetter(Method getter) {
        this.getter = getter;
    }

    public Method getSetter() {
        return setter;
    }

    public void setSetter(Method setter) {
        this.setter = setter;
    }
}
