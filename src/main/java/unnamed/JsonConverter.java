/*
 * Converts Java objects to JSON text and back again, using reflection instead of per-class mapping
 * code. Serialization enters at toJson, where valueToJson picks a branch from the value's runtime
 * type and hands beans, collections, maps and arrays to builders that call valueToJson again for
 * each member. Deserialization enters at fromJson, where createObject picks a branch from the
 * target Class; beans, arrays, collections and maps call createObject again for each field,
 * element or entry, with a Field's generic type supplying element, key and value classes. The
 * static toJsonValue, bundleToJson and primitiveArrayToJson turn values, including Android
 * Bundles, into org.json objects. The class holds no instance state, and most failures are logged
 * through AdLog and become a JSON "null", a null or a default value instead of an exception.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, so every method works only on its arguments and one shared instance can
 * serve every caller.
 */
public class JsonConverter {

    /**
     * The instance field is created when this holder class is initialized, which the JVM does on
     * its first use, such as the first getInstance call.
     */
    public static class InstanceHolder {
        public static final JsonConverter instance = new JsonConverter();

        public static JsonConverter getInstance() {
            return instance;
        }
    }

    /**
     * Returns the same object each time by delegating to the holder.
     */
    public static JsonConverter getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Static helpers used by both the serializing and the deserializing paths.
     */
    public static class JsonFieldUtils {

        /**
         * true if the field is serializable (neither static nor final); false otherwise.
         */
        public static boolean isSerializableField(Field field) {
            // Static fields belong to the class rather than to the object being converted, so they
            // are never written or read. Final fields are skipped in both directions as well, so a
            // final instance field is neither emitted to JSON nor filled back from it.
            if (Modifier.isStatic(field.getModifiers())) {
                return false;
            }

            if (Modifier.isFinal(field.getModifiers())) {
                return false;
            }

            return true;
        }

        /**
         * Any non-primitive class outside the java., javax. and com.sun. packages counts as
         * custom, including Android and org.json classes. Both dispatchers therefore test
         * JSONObject and Enum before calling this.
         */
        public static boolean isCustomClass(Class clazz) {
            if (clazz.isPrimitive()) return false;

            String name = clazz.getName();
            // Array class names start with "[" (int[] is "[I" and String[] is
            // "[Ljava.lang.String;"), so an array is never treated as a bean.
            return !(name.startsWith("java.") ||
                    name.startsWith("javax.") ||
                    name.startsWith("com.sun.") ||
                    name.startsWith("["));
        }

        /**
         * Each builder appends "value," per element, and this removes only the last comma. On an
         * empty container the last character is the opening bracket, so nothing is removed and an
         * empty list becomes "[]". The builder must not be empty, or charAt(-1) throws; every
         * caller starts it with "{" or "[".
         */
        public static StringBuilder trimTrailingComma(StringBuilder jsonString) {
            if (',' == jsonString.charAt(jsonString.length() - 1)) {
                jsonString.setLength(jsonString.length() - 1); // trim trailing comma
            }
            return jsonString;
        }
    }


    /**
     * Converts the given Java object into JSON representation.
     * <p>
     * The following rules are applied during conversion.
     * </p>
     * <ol>
     * <li>Both {@code Object} and {@code Array} are converted into JSON format. {@code Array} instances use '[' and ']' as open and close characters.
     * <li>{@code null} values are converted into 'null' string and put in places of the current converting fields
     * <li>instances of {@code Collection} are converted the same as {@code Array}
     * <li>{@code Map} objects are converted into JSON forms same as {@code Object}, using the string form of each key.
     * <li>{@code String} and {@code Character} items are converted into string format but {@code Number} items such as {@code Integer} or {@code Long} are put as value.
     * </ol>
     *
     * @param object the object to encode
     * @return the json string
     */
    public String toJson(Object object) {
        // A null field name makes valueToJson use the value's class name in its log messages.
        return valueToJson(object, null);
    }


    /**
     * No Field is passed, so there is no generic type information. A top-level collection comes
     * back as an empty ArrayList, and a top-level map ends in createMap's catch block and comes
     * back as an empty HashMap.
     */
    public <T> T fromJson(String jsonString, Class<T> classType) {
        return createObject(classType, jsonString, null);
    }

    /**
     * fieldName only labels log messages and is handed down unchanged to nested values. A null
     * value, or any failure while converting a value, produces the literal text null for that
     * value alone, so the enclosing container still writes its other members.
     */
    public final String valueToJson(Object object, String fieldName) {
        if (object == null) {
            return "null";
        }

        // TextUtils.isEmpty is true for both null and "", so either one falls back to the class
        // name.
        if (TextUtils.isEmpty(fieldName)) {
            fieldName = object.getClass().getName();
        }

        // Starts as null so that a branch that throws leaves a valid JSON null in the output.
        String jsonString = "null";
        try {
            if (object.getClass().isPrimitive()) {
                jsonString = object.toString();
            } else if (object instanceof JSONObject || object instanceof JSONArray) {
                // org.json containers already render themselves as compact JSON, so they are
                // embedded as they are, not walked as beans.
                jsonString = object.toString();
            } else if (object instanceof Enum) {
                // An enum is written as its quoted constant name, so Color.RED becomes "RED". This
                // test must come before isCustomClass, or a user-defined enum would be walked
                // field by field. For the same reason, a custom class that implements Collection
                // or Map is written as a bean, because the bean test comes first.
                jsonString = JSONObject.quote(((Enum) object).name());
            } else if (JsonFieldUtils.isCustomClass(object.getClass())) {
                // custom object
                jsonString = beanToJson(object);
            } else if (object instanceof Collection) {
                // field which is a collection instance
                jsonString = collectionToJson(object, fieldName);
            } else if (object instanceof Map) {
                // field which is a map instance
                jsonString = mapToJson(object, fieldName);
            } else if (object.getClass().isArray()) {
                // Array.get boxes each element, so a primitive array such as new int[]{1, 2}
                // becomes [1,2], the same as an Object[].
                jsonString = arrayToJson(object, fieldName);
            } else if (object instanceof String) {
                // escape double quotes, backslashes and control characters inside the string
                jsonString = JSONObject.quote(object.toString());
            } else if (object instanceof Character) {
                // A Character is quoted like a one-letter string, so 'a' becomes "a".
                jsonString = JSONObject.quote(object.toString());
            } else {
                // Numbers and Booleans fall through to toString unquoted, so 3.5 gives 3.5 and
                // true gives true. Any other java.* type that is not a collection or map, such as
                // java.util.Date, is also emitted as its bare toString text.
                jsonString = object.toString();
            }
        } catch (Throwable e) {
            AdLog.getInstance().error(getClass(), "objectToJson exception. FIELD:'" + fieldName + "' : " + e);
        }

        return jsonString;
    }

    /**
     * Writes one "name":value pair for each non-static, non-final field of the class and of every
     * superclass below Object, with the subclass's fields first. A null field is written as null,
     * so a bean with int a = 1 and String b = null gives {"a":1,"b":null}. When a subclass and a
     * superclass both declare a field of the same name, both are written, giving duplicate keys.
     */
    public final String beanToJson(Object anyObject) {
        StringBuilder jsonString = new StringBuilder("{");
        List<Field> checkedFields = collectFields(new ArrayList<Field>(), anyObject.getClass());
        for (Field field : checkedFields) {
            if (JsonFieldUtils.isSerializableField(field)) {
                jsonString
                        .append("\"").append(field.getName()).append("\"")
                        .append(":");

                // Reading private fields needs setAccessible(true). The previous flag is saved so
                // it can be put back after the read.
                boolean wasAccessible = field.isAccessible();
                field.setAccessible(true);

                try {
                    jsonString
                            .append(valueToJson(field.get(anyObject), field.getName()))
                            .append(",");
                } catch (Throwable e) {
                    AdLog.getInstance().error(getClass(), "customObjectToJson exception. FIELD:'" + field.getName() + "', exception: " + e);
                }

                // Runs after the catch as well, so the Field's accessibility is restored even when
                // the read failed.
                field.setAccessible(wasAccessible);
            }
        }

        // A bean with no serializable fields comes out as {}.
        return JsonFieldUtils.trimTrailingComma(jsonString)
                .append("}")
                .toString();
    }

    /**
     * Each element is converted on its own through valueToJson, and nulls become null, so a list
     * holding "a", null and 2 gives ["a",null,2].
     */
    public final String collectionToJson(Object collectionInstance, String fieldName) {
        StringBuilder jsonString = new StringBuilder("[");
        Collection collection = (Collection) collectionInstance;
        for (Object obj : collection) {
            jsonString
                    .append(valueToJson(obj, fieldName))
                    .append(",");
        }

        return JsonFieldUtils.trimTrailingComma(jsonString)
                .append("]")
                .toString();
    }

    /**
     * Keys are written as the quoted toString of each key, so an Integer key 1 becomes "1".
     * Entries follow the map's own iteration order. A null key throws a NullPointerException here,
     * which valueToJson catches, so the whole map is written as null.
     */
    public final String mapToJson(Object value, String fieldName) {
        StringBuilder jsonString = new StringBuilder("{");
        Map map = (Map) value;
        for (Object obj : map.entrySet()) {
            Map.Entry element = (Map.Entry) obj;

            jsonString
                    .append(JSONObject.quote(element.getKey().toString()))
                    .append(":");

            jsonString
                    .append(valueToJson(element.getValue(), fieldName))
                    .append(",");
        }

        return JsonFieldUtils.trimTrailingComma(jsonString)
                .append("}")
                .toString();
    }

    /**
     * Works for both primitive and object arrays, because java.lang.reflect.Array reads either
     * kind by index.
     */
    public final String arrayToJson(Object object, String fieldName) {
        StringBuilder jsonString = new StringBuilder("[");

        int length = Array.getLength(object);
        for (int i = 0; i < length; ++i) {
            jsonString
                    .append(valueToJson(Array.get(object, i), fieldName))
                    .append(",");
        }

        return JsonFieldUtils.trimTrailingComma(jsonString)
                .append("]")
                .toString();
    }

    /**
     * Accepts any array, not just primitive ones, and converts each element through toJsonValue,
     * so nested arrays, maps and Bundles become nested org.json values. Unlike the instance
     * converters, it throws a JSONException for a value that is not an array, and it throws a
     * NullPointerException for null.
     */
    public static JSONArray primitiveArrayToJson(Object value) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; ++i) {
                jsonArray.put(toJsonValue(Array.get(value, i)));
            }
        } else {
            throw new JSONException("Not a primitive array: " + value.getClass());
        }
        return jsonArray;
    }

    /**
     * A null Bundle gives null, not an empty object. Each value goes through toJsonValue. When
     * that returns null, org.json's put(key, null) leaves the key out. A JSONException from put,
     * such as for a non-finite double, is printed, and only that key is skipped.
     */
    public static JSONObject bundleToJson(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        JSONObject json = new JSONObject();

        for (String key : bundle.keySet()) {
            try {
                json.put(key, toJsonValue(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Maps any value to something org.json can hold. Null becomes JSONObject.NULL, org.json
     * containers pass through, Bundles, collections, arrays and maps are converted, boxed
     * primitives and Strings are returned unchanged, and other java.* types become their toString
     * text. Anything else, including custom classes, gives null.
     */
    public static Object toJsonValue(final Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        // JSONObject.NULL is the sentinel that org.json uses for JSON null. Returning it unchanged
        // keeps an explicit null distinct from an unsupported value, which gives a Java null.
        if (value.equals(JSONObject.NULL)) {
            return value;
        }
        try {
            if (value instanceof Bundle) {
                return bundleToJson((Bundle) value);
            } else if (value instanceof Collection) {
                // Wraps the collection in a JSONArray built by org.json's own constructor. Its
                // elements are not passed through toJsonValue, unlike the elements handled by
                // primitiveArrayToJson.
                return new JSONArray((Collection) value);
            } else if (value.getClass().isArray()) {
                return primitiveArrayToJson(value);
            } else if (value instanceof Map) {
                return new JSONObject((Map) value);
            } else if (value instanceof Boolean) {
                return value;
            } else if (value instanceof Byte) {
                return value;
            } else if (value instanceof Character) {
                return value;
            } else if (value instanceof Double) {
                return value;
            } else if (value instanceof Float) {
                return value;
            } else if (value instanceof Integer) {
                return value;
            } else if (value instanceof Long) {
                return value;
            } else if (value instanceof Short) {
                return value;
            } else if (value instanceof String) {
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception e) {
        }

        // Reached for unsupported types and after any swallowed exception. The caller cannot tell
        // these two cases apart.
        return null;
    }

    /**
     * Appends the fields that clazz itself declares, then recurses into each superclass, stopping
     * before Object. The list includes static, final and synthetic fields; callers filter them
     * out. The same list is mutated and returned. Order within one class is whatever
     * getDeclaredFields returns, which the platform does not fix.
     */
    public static List<Field> collectFields(List<Field> fields, Class<?> clazz) {
        fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        if (clazz.getSuperclass() != null && !clazz.getSuperclass().equals(Object.class)) {
            collectFields(fields, clazz.getSuperclass());
        }
        return fields;
    }

    /**
     * Target-directed dispatch, where the test order decides the branch. java.lang types, such as
     * String and the wrappers, are caught before the array and bean tests, and a custom class is
     * caught before the Collection and Map tests. The field argument is read only by the
     * collection and map branches, to find element types. jsonString is the raw text of one JSON
     * value: a JSON string arrives without its quotes, because callers pass get(...).toString().
     * Unsupported types and failures give null.
     */
    public final <T> T createObject(Class<T> classType, String jsonString, Field field) {
        Object returnObject = null;

        String className = classType.getName();
        // Logs every call at debug level with the full input text, including every nested
        // recursive call.
        AdLog.getInstance().debug(getClass(), "createObject className : " + className + ", JsonString : " + jsonString);

        try {
            if (classType.isPrimitive()) {
                returnObject = createPrimitive(classType, jsonString);
            } else if (classType == JSONObject.class) {
                // 필드가 org.json.JSONObject 타입의 인스턴스일경우...
                returnObject = new JSONObject(jsonString);
            } else if (className.startsWith("java.lang")) {
                // Only String and six wrapper types are built there. Any other java.lang class,
                // such as Character, Byte or Object, is logged as unsupported and gives null.
                returnObject = createJavaLangObject(classType, jsonString);
            } else if (classType.isArray()) {
                // ex) array-object : "[CCustom;"
                returnObject = createArrayObject(classType, jsonString);
            } else if (JsonFieldUtils.isCustomClass(classType)) {
                // 여기까지 온 객체는 custom class pojo 인스턴스로 간주한다.
                returnObject = createCustomObject(classType, jsonString);
            } else if (Collection.class.isAssignableFrom(classType)) {
                // 필드가 Collection 타입의 인스턴스일경우...
                returnObject = createCollection(jsonString, field);
            } else if (Map.class.isAssignableFrom(classType)) {
                // 필드가 Map 타입의 인스턴스일경우...
                returnObject = createMap(jsonString, null, field);
            } else {
                // Reached by other JDK types that are neither collections nor maps, such as
                // java.util.Date, which therefore come back as null.
                AdLog.getInstance().error(getClass(), "createObject unsupported type : " + className);
            }
        } catch (Throwable e) {
            // A failing branch gives null to the caller. createCustomObject then stores that null
            // into the field.
            AdLog.getInstance().error(getClass(), "createObject exception : " + e);
        }

        return (T) returnObject;
    }

    /**
     * Returns the boxed form of the value. The primitive field's set call unboxes it. A name that
     * matches none of the cases, such as void, leaves null.
     */
    public final Object createPrimitive(Class classType, String jsonString) {
        Object returnObject = null;

        String primitiveClassName = classType.getName();
        // Each primitive falls back to 0 or false when parsing fails. For example, "12a" or "1.5"
        // for int gives 0. A char takes the first character of its text.
        switch (primitiveClassName) {
            case "byte":
                try {
                    // A value that does not fit in a byte, such as "300", throws and falls back to
                    // 0.
                    returnObject = Byte.valueOf(jsonString);
                } catch (Throwable e) {
                    returnObject = Byte.valueOf((byte) 0);
                    AdLog.getInstance().error(getClass(), "createPrimitiveObject exception : " + e);
                }
                break;

            case "char":
                try {
                    // An empty string makes charAt(0) throw, so the result is the character with
                    // code 0.
                    returnObject = Character.valueOf(jsonString.charAt(0));
                } catch (Throwable e) {
                    returnObject = Character.valueOf((char) 0);
                    AdLog.getInstance().error(getClass(), "createPrimitiveObject exception : " + e);
                }
                break;

            case "short":
                try {
                    returnObject = Short.valueOf(jsonString);
                } catch (Throwable e) {
                    returnObject = Short.valueOf((short) 0);
                    AdLog.getInstance().error(getClass(), "createPrimitiveObject exception : " + e);
                }
                break;

            case "int":
                try {
                    returnObject = Integer.valueOf(jsonString);
                } catch (Throwable e) {
                    returnObject = Integer.valueOf(0);
                    AdLog.getInstance().error(getClass(), "createPrimitiveObject exception : " + e);
                }
                break;

            case "long":
                try {
                    returnObject = Long.valueOf(jsonString);
                } catch (Throwable e) {
                    returnObject = Long.valueOf(0);
                    AdLog.getInstance().error(getClass(), "createPrimitiveObject exception : " + e);
                }
                break;

            case "float":
                try {
                    returnObject = Float.valueOf(jsonString);
                } catch (Throwable e) {
                    returnObject = Float.valueOf(0);
                    AdLog.getInstance().error(getClass(), "createPrimitiveObject exception : " + e);
                }
                break;

            case "double":
                try {
                    returnObject = Double.valueOf(jsonString);
                } catch (Throwable e) {
                    returnObject = Double.valueOf(0);
                    AdLog.getInstance().error(getClass(), "createPrimitiveObject exception : " + e);
                }
                break;

            case "boolean":
                try {
                    // Boolean.valueOf never throws: any text other than "true" in any letter case
                    // gives false, so "1" gives false.
                    returnObject = Boolean.valueOf(jsonString);
                } catch (Throwable e) {
                    returnObject = false;
                    AdLog.getInstance().error(getClass(), "createPrimitiveObject exception : " + e);
                }
                break;
        }

        return returnObject;
    }

    /**
     * Unlike createPrimitive, a parse failure here gives null, not 0, so an Integer field fed
     * "abc" becomes null. A String target takes the text as it is: a JSON number 12 gives "12",
     * and a nested object gives its JSON text.
     */
    public final Object createJavaLangObject(Class classType, String jsonString) {
        Object returnObject = null;

        try {
            switch (classType.getName()) {
                case "java.lang.String":
                    returnObject = jsonString;
                    break;
                case "java.lang.Short":
                    returnObject = Short.valueOf(jsonString);
                    break;
                case "java.lang.Integer":
                    returnObject = Integer.valueOf(jsonString);
                    break;
                case "java.lang.Long":
                    returnObject = Long.valueOf(jsonString);
                    break;
                case "java.lang.Float":
                    returnObject = Float.valueOf(jsonString);
                    break;
                case "java.lang.Double":
                    returnObject = Double.valueOf(jsonString);
                    break;
                case "java.lang.Boolean":
                    returnObject = Boolean.valueOf(jsonString);
                    break;

                default:
                    AdLog.getInstance().error(getClass(), "createJavaLangObject unsupported type : " + classType.getName());
                    break;
            }
        } catch (Throwable e) {
            AdLog.getInstance().error(getClass(), "createJavaLangObject exception : " + e);
        }

        return returnObject;
    }

    /**
     * Parses the text once as a JSONArray, then picks the element conversion by the array class's
     * name. Boxed java.lang arrays and six primitive array types are built directly. Any other
     * primitive or object array goes on to the object-array path. A JSON element of the wrong type
     * throws, which is logged, and the whole array becomes null.
     */
    public final Object createArrayObject(Class arrayClassType, String arrayString) {
        String arrayClassName = arrayClassType.getName();

        try {
            JSONArray jsonArray = new JSONArray(arrayString);
            if (arrayClassName.startsWith("[Ljava")) {
                switch (arrayClassName) {
                    case "[Ljava.lang.String;":
                        String[] strings = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // getString coerces non-string elements, so a JSON 5 becomes "5".
                            strings[i] = new String(jsonArray.getString(i));
                        }
                        return strings;
                    case "[Ljava.lang.Short;":
                        Short[] shorts = new Short[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // getInt coerces and truncates, and the short cast then wraps on
                            // overflow, so 70000 becomes 4464 (70000 − 65536).
                            shorts[i] = new Short((short) jsonArray.getInt(i));
                        }
                        return shorts;
                    case "[Ljava.lang.Integer;":
                        Integer[] integers = new Integer[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            integers[i] = new Integer(jsonArray.getInt(i));
                        }
                        return integers;
                    case "[Ljava.lang.Long;":
                        Long[] longs = new Long[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            longs[i] = new Long(jsonArray.getLong(i));
                        }
                        return longs;
                    case "[Ljava.lang.Float;":
                        Float[] floats = new Float[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // The element is read as a double and narrowed to a float, so
                            // precision beyond a float is lost.
                            floats[i] = new Float(jsonArray.getDouble(i));
                        }
                        return floats;
                    case "[Ljava.lang.Double;":
                        Double[] doubles = new Double[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            doubles[i] = new Double(jsonArray.getDouble(i));
                        }
                        return doubles;
                    case "[Ljava.lang.Boolean;":
                        Boolean[] booleans = new Boolean[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            booleans[i] = new Boolean(jsonArray.getBoolean(i));
                        }
                        return booleans;
                }
            } else {
                switch (arrayClassName) {
                    case "[S":
                        short[] shorts = new short[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // Same narrowing as the boxed case: 70000 wraps to 4464.
                            shorts[i] = (short) jsonArray.getInt(i);
                        }
                        return shorts;
                    case "[I":
                        int[] ints = new int[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            ints[i] = jsonArray.getInt(i);
                        }
                        return ints;
                    case "[J":
                        long[] longs = new long[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            longs[i] = jsonArray.getLong(i);
                        }
                        return longs;
                    case "[D":
                        double[] doubles = new double[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            doubles[i] = jsonArray.getDouble(i);
                        }
                        return doubles;
                    case "[F":
                        float[] floats = new float[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // Read as a double, then cast to a float.
                            floats[i] = (float) jsonArray.getDouble(i);
                        }
                        return floats;
                    case "[Z":
                        boolean[] booleans = new boolean[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // getBoolean accepts true, false, or their string forms. Anything else
                            // throws, and the whole array becomes null.
                            booleans[i] = jsonArray.getBoolean(i);
                        }
                        return booleans;
                }

                // 사용자 정의 클래스 배열 처리
                Object[] customObjectArray = (Object[]) Array.newInstance(arrayClassType.getComponentType(), jsonArray.length());
                // Each element's JSON text is built into a new instance of the component type. A
                // JSON null element has the text "null", which new JSONObject rejects, so
                // createCustomObject returns null for that slot.
                for (int i = 0; i < jsonArray.length(); ++i) {
                    customObjectArray[i] =
                            createCustomObject(arrayClassType.getComponentType(), jsonArray.get(i).toString());
                }
                return customObjectArray;
            }
        } catch (Throwable e) {
            // After a failure, both this message and the unsupported-type message below are
            // logged.
            AdLog.getInstance().error(getClass(), "createArrayObject exception : " + e);
        }

        // Also reached without an exception when a "[Ljava" class name matches none of the listed
        // boxed cases, such as a Date[].
        AdLog.getInstance().error(getClass(), "createArrayObject unsupported type : " + arrayClassName);
        return null;
    }

    /**
     * Creates an instance through a no-argument constructor, even a private one for nested
     * classes. For a member class, the first declared constructor with the expected parameter
     * count is used, in getDeclaredConstructors order, after setAccessible(true). Top-level, local
     * and anonymous classes have no declaring class and go through Class.newInstance, which needs
     * an accessible no-argument constructor. Any failure is logged and gives null.
     */
    @SuppressWarnings({"unchecked"})
    public final Object newSafeInstance(Class clazz) {
        Object returnObject = null;

        try {
            Class declaringClazz = clazz.getDeclaringClass();

            if (declaringClazz != null) {
                boolean isStatic = Modifier.isStatic(clazz.getModifiers());

                Constructor constructor = null;
                Constructor[] allConstructors = clazz.getDeclaredConstructors();

                // a non-static inner class takes its enclosing instance as the only parameter
                int numberParams = isStatic ? 0 : 1;
                for (Constructor con : allConstructors) {
                    Type[] pType = con.getGenericParameterTypes();
                    if (pType.length == numberParams) {
                        constructor = con;
                        break;
                    }
                }

                if (constructor != null) {
                    constructor.setAccessible(true);
                    // An inner class gets a newly built instance of its declaring class as its
                    // enclosing object, which needs the declaring class to have an accessible
                    // no-argument constructor. No existing outer object is ever passed.
                    returnObject = numberParams == 0 ? constructor.newInstance() : constructor.newInstance(declaringClazz.newInstance());
                } else {
                    AdLog.getInstance().error(getClass(), "newSafeInstance " + clazz.getName() + " hasn't default constructor.");
                    return null;
                }
            } else {
                // A private or missing no-argument constructor makes this throw, which the catch
                // logs before returning null.
                returnObject = clazz.newInstance();
            }
        } catch (Throwable e) {
            AdLog.getInstance().error(getClass(), "newSafeInstance exception occurred when create instance " +
                    clazz.getName() + ". " + e.toString());
        }

        // Logs every null result except the one from the missing-constructor path, which has
        // already returned.
        if (returnObject == null) {
            AdLog.getInstance().error(getClass(), "newSafeInstance failed to create instance : " + clazz.getName());
        }
        return returnObject;
    }

    /**
     * Builds an instance, then sets only the fields whose names appear in the JSON with non-null
     * values. Other fields keep whatever the constructor gave them, and JSON keys that match no
     * field are ignored. For example, {"a":5,"b":null} on a class whose constructor sets b to "x"
     * gives a = 5 and b = "x". Any exception while filling fields discards the partly filled
     * object and returns null.
     */
    public final Object createCustomObject(Class classType, String jsonString) {
        Object instance = newSafeInstance(classType);
        if (instance != null) {
            // The instance is created first, so an empty string still runs the constructor before
            // null is returned.
            if (jsonString.isEmpty()) return null;

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                List<Field> checkedFields = collectFields(new ArrayList<Field>(), classType);
                Iterator<Field> iterator = checkedFields.iterator();
                while (iterator.hasNext()) {
                    Field field = iterator.next();
                    String fieldName = field.getName();

                    if (!JsonFieldUtils.isSerializableField(field) ||
                            !jsonObject.has(fieldName) ||
                            jsonObject.isNull(fieldName)) {
                        continue;
                    }

                    // The Field is passed along so that a collection or map field can read its
                    // declared generic type. The value's toString is its JSON text for objects and
                    // arrays, and its raw text for strings and numbers.
                    Object value = createObject(field.getType(), jsonObject.get(fieldName).toString(), field);
                    // The accessibility flag is left set here, unlike in beanToJson.
                    field.setAccessible(true);
                    field.set(instance, value);
                }
            } catch (Throwable e) {
                AdLog.getInstance().error(getClass(), "createCustomObject exception : " + e);
                return null;
            }
        }

        return instance;
    }

    public final Object createCollection(String jsonString, Field collectionField) {
        // The result is an ArrayList, or a LinkedHashSet or LinkedList for a field declared as a
        // set or queue type that an ArrayList cannot be assigned to.
        Class<?> collectionType = collectionField == null ? ArrayList.class : collectionField.getType();
        // For example, a List or Collection field gets an ArrayList, a Set field gets a
        // LinkedHashSet, and a Queue or Deque field gets a LinkedList.
        Collection<Object> collectionObject = collectionType.isAssignableFrom(ArrayList.class) ? new ArrayList<>()
                : Set.class.isAssignableFrom(collectionType) ? new LinkedHashSet<>() : new LinkedList<>();

        try {
            // With no Field, there is no element type, so the empty collection is returned as it
            // is.
            if (collectionField != null) {
                // A raw field type is not a ParameterizedType, and an element type such as
                // List<String> is not a plain Class. Either cast throws, is logged, and leaves the
                // collection empty.
                ParameterizedType parameterizedType = (ParameterizedType) collectionField.getGenericType();
                Class<?> parameterizedTypeClass = (Class<?>) parameterizedType.getActualTypeArguments()[0];

                JSONArray jArray = new JSONArray(jsonString);
                for (int i = 0; i < jArray.length(); ++i) {
                    // Elements are built with no Field, so they cannot be typed collections or
                    // maps themselves. A JSON null element arrives as the text "null", so
                    // ["a",null] for a List<String> gives "a" and "null", while for a
                    // List<Integer> it gives a null element.
                    collectionObject.add(createObject(parameterizedTypeClass, jArray.get(i).toString(), null));
                }
            }
        } catch (Throwable e) {
            AdLog.getInstance().error(getClass(), "createCollectionObject exception : " + e);
        }

        return collectionObject;
    }

    /**
     * @param jsonString           the json string to convert
     * @param mapGenericTypeParams type parameters of the map; when null, the generic type of mapField is used.
     *                             For nested maps the value's parameterized type is passed on.
     *                             ex) Map<String, Map<String, String>> map;
     * @param mapField             the field whose generic type describes the map
     */
    public final Object createMap(String jsonString, ParameterizedType mapGenericTypeParams, Field mapField) {
        // The result is always a HashMap, so JSON key order is not kept. Each JSON name is
        // converted to the key class through createObject, so for a Map<Integer, String> the name
        // "7" becomes the key 7, and a name that does not parse becomes a null key.
        @SuppressWarnings("rawTypes")
        Map mapObject = new HashMap();

        try {
            // Top-level callers pass null and rely on the field. Recursive calls for nested maps
            // pass the inner map's type directly, because they have no Field.
            if (mapGenericTypeParams == null) {
                mapGenericTypeParams = (ParameterizedType) mapField.getGenericType();
            }

            // The key type must be a plain Class. A wildcard or type variable throws here, which
            // is logged, and the map comes back empty.
            Class keyClassType = (Class) mapGenericTypeParams.getActualTypeArguments()[0];
            // value type 이 제너릭 변수 타입인 경우이다.
            if (mapGenericTypeParams.getActualTypeArguments()[1] instanceof ParameterizedType) {
                // For example, for a Map<String, List<Long>>, the raw value class is List and
                // valueTypeArgument is Long. For a Map<String, Map<Integer, String>>,
                // valueTypeArgument is the inner key type Integer.
                ParameterizedType valueParamsType = (ParameterizedType) mapGenericTypeParams.getActualTypeArguments()[1];
                Class valueRawClassType = (Class) valueParamsType.getRawType();
                Class valueTypeArgument = (Class) valueParamsType.getActualTypeArguments()[0];
                Object mapKey;

                // Collection values are always built as an ArrayList, whatever collection
                // interface the declaration names.
                if (Collection.class.isAssignableFrom(valueRawClassType)) {
                    JSONObject jObject = new JSONObject(jsonString);
                    Iterator<String> iterator = jObject.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        mapKey = createObject(keyClassType, key, null);

                        ArrayList<Object> tempArrayList = new ArrayList<>();
                        // optJSONArray returns null for a missing value or one that is not an
                        // array, and that key then maps to null.
                        JSONArray jArray = jObject.optJSONArray(key);
                        for (int i = 0; jArray != null && i < jArray.length(); i++) {
                            Object jSubChild = createObject(valueTypeArgument, jArray.get(i).toString(), null);
                            tempArrayList.add(jSubChild);
                        }
                        // For a Map<String, List<Integer>>, the input {"a":[1,2],"b":5} gives a →
                        // [1, 2] and b → null, because 5 is not a JSON array.
                        mapObject.put(mapKey, jArray == null ? null : tempArrayList);
                    }
                } else if (Map.class.isAssignableFrom(valueRawClassType)) {
                    // Handles map-of-map values. The inner map's key type is valueTypeArgument,
                    // and its value type is the inner map's second type argument.
                    JSONObject jObject = new JSONObject(jsonString);
                    Iterator<String> iterator = jObject.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        mapKey = createObject(keyClassType, key, null);

                        // When the inner map's value type is itself generic, as in Map<String,
                        // Map<String, List<Integer>>>, the inner map is built by recursion, with
                        // the inner map's own parameterized type standing in for a field.
                        if (valueParamsType.getActualTypeArguments()[1] instanceof ParameterizedType) {
                            // optJSONObject gives null for a value that is not an object. The
                            // toString call then throws, and the catch returns the entries
                            // gathered so far.
                            mapObject.put(mapKey, createMap(jObject.optJSONObject(key).toString(), valueParamsType, null));
                        } else {
                            Map<Object, Object> tempMap = null;
                            JSONObject jSubChild = jObject.optJSONObject(key);
                            // A value that is not a JSON object maps its key to null, not to an
                            // empty map.
                            if (jSubChild != null) {
                                tempMap = new HashMap<>();
                                Iterator<String> subChildObjectIterator = jSubChild.keys();
                                while (subChildObjectIterator.hasNext()) {
                                    String subChildKeyString = subChildObjectIterator.next();
                                    // The inner map's own key and value types.
                                    Object subChildKey = createObject(valueTypeArgument, subChildKeyString, null);
                                    // The inner value class is read from the second type argument,
                                    // and must be a plain Class at this point.
                                    Object subChildValue = createObject((Class) valueParamsType.getActualTypeArguments()[1], jSubChild.get(subChildKeyString).toString(), null);
                                    tempMap.put(subChildKey, subChildValue);
                                }
                            }
                            mapObject.put(mapKey, tempMap);
                        }
                    }
                }
            } else {
                // For plain value types, each JSON value's text is converted directly. For a
                // Map<String, Integer>, the input {"a":"3","b":true} gives a → 3 and b → null,
                // because "true" is not an integer.
                Class valueClassType = (Class) mapGenericTypeParams.getActualTypeArguments()[1];
                JSONObject jObject = new JSONObject(jsonString);
                Iterator<String> iterator = jObject.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object mapKey = createObject(keyClassType, key, null);
                    mapObject.put(mapKey, createObject(valueClassType, jObject.get(key).toString(), null));
                }
            }
        } catch (Throwable e) {
            // Entries put before a failure stay in mapObject, so a failure returns a partial map,
            // not null.
            AdLog.getInstance().error(getClass(), "createMapObject exception : " + e);
        }

        return mapObject;
    }
}
