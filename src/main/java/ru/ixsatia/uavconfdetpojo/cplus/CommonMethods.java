/*
 * Translates Java types into C++ type text for generated code, and replaces nulls in project
 * objects. getMethodType, parseType and parseStringType call one another recursively. Along the
 * way they add the needed includes to the target ClassFile and record each project class they meet
 * in the pojos list for the caller. fillNulls walks an object by reflection, sets null numeric
 * fields to zero and descends into nested project objects and lists of them.
 */
package ru.ixsatia.uavconfdetpojo.cplus;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class CommonMethods extends CplusUtils {

	/**
	 * Types in specialTypes are resolved from their text. A Map with a UavPlus annotation takes
	 * its key and value types from the annotation value "K,V"; other special types use the generic
	 * return type name, such as "java.util.List<java.lang.String>". An annotation value that does
	 * not split into exactly two parts falls through to parseType of the raw class.
	 */
	protected String getMethodType(Method method, ClassFile cls, List<Class> pojos) {
		if (specialTypes.contains(method.getReturnType())) {
			if (method.isAnnotationPresent(UavPlus.class) && method.getReturnType().getName().equals("java.util.Map")) {
				StringBuilder result = new StringBuilder("std::map<");
				cls.addInclude("<map>");
				String annotationValue = method.getAnnotation(UavPlus.class).value();
				String[] splitStr = annotationValue.split(",");
				if (splitStr.length == 2) {
					return result.append(parseStringType(splitStr[0], cls, pojos))
							.append(", ")
							.append(parseStringType(splitStr[1], cls, pojos))
							.append(">").toString();
				}
			} else {
				return parseStringType(method.getGenericReturnType().getTypeName(), cls, pojos);
			}
		}
		return parseType(method.getReturnType(), cls, pojos);
	}
	
	/**
	 * Checks run in order: primitive, base type, array, mapped library class, then project class;
	 * anything else is reported and returned as "unknown". Arrays nest, so int[][] becomes
	 * std::vector<std::vector<T>>, where T is the primitives entry for int.
	 */
	protected String parseType(Class<?> type, ClassFile cls, List<Class> pojos) {
		if (type.isPrimitive()) {
			return primitives.get(type);
		} else if (baseTypeClasses.containsKey(type)) {
			return baseTypeClasses.get(type);
		} else if (type.isArray()) {
			cls.addInclude("<vector>");
			return "std::vector<" + parseType(type.getComponentType(), cls, pojos) + ">";
		} else if (includedClasses.containsKey(type)) {
			// Each entry pairs the C++ name (the key) with the include it needs (the value).
			cls.addInclude(includedClasses.get(type).getValue());
			return includedClasses.get(type).getKey();
		} else {
			String className;
			if (type.getTypeName().startsWith("ru.ixsatia.uavconfdetpojo")) {
				// A reference to the class being generated adds neither an include nor a pojos
				// entry, but is still typed as a shared pointer.
				if (!type.getSimpleName().equals(cls.getClassName())) {
					if (!pojos.contains(type)) {
						pojos.add(type);
					}
					if (type.isEnum()) {
						cls.addInclude("\"uavconfdetpojo/enums/" + toSnake(getEnumName(type.getSimpleName())) + ".h\"");
					} else {
						cls.addInclude(getInclude(type));
					}
				}
				className = type.getSimpleName();
				// Project enums are used by value under getEnumName. Other project classes are
				// held through std::shared_ptr, which needs <memory>.
				if (type.isEnum()) {
					return getEnumName(className);
				} else {
					cls.addInclude("<memory>"); 
					return "std::shared_ptr<" + className + ">";
				}
			}
			System.out.println("class " + type.getTypeName() + " is unknown");
			return "unknown";
		}
	}
	
	/**
	 * Works on type text such as getTypeName returns, and branch order matters. The array suffix
	 * is checked first, then the lookup tables, project classes, Map, List or Set, void and
	 * Optional. So a Map whose value is a List is split as a Map, and the List is handled in the
	 * recursion.
	 */
	protected String parseStringType(String type, ClassFile cls, List<Class> pojos) {
		if (type.lastIndexOf("]") == type.length() - 1) {
			// Only the last bracket pair is removed per call: "java.lang.String[]" becomes the
			// mapping for java.lang.String followed by "[]".
			return parseStringType(type.substring(0, type.lastIndexOf("[")), cls, pojos) + "[]";
		} else if (baseTypeStrings.containsKey(type)) {
			return baseTypeStrings.get(type);
		} else if (primitivesStrings.containsKey(type)) {
			return primitivesStrings.get(type);
		} else if (includedClassStrings.containsKey(type)) {
			cls.addInclude(includedClassStrings.get(type).getValue());
			return includedClassStrings.get(type).getKey();
		} else if (type.startsWith("ru.ixsatia.uavconfdetpojo")) {
			// Resolved to its class, so that parseType adds the include and records the type in
			// pojos as for a plain type. A name that does not load ends as "unknown" below.
			try {
				return parseType(Class.forName(type), cls, pojos);
			} catch (ClassNotFoundException ignore) {}
		} else if (type.startsWith("java.util.Map")) {
			StringBuilder result = new StringBuilder("std::map<");
			cls.addInclude("<map>");
			type = type.trim();
			type = deleteFromStart(type, "Map<");
			type = deleteFromEnd(type, ">");
			// ищем запятую верхнего уровня между типом ключа и типом значения
			int i = 0;
			int j = 0;
			// j counts unclosed angle brackets, so commas inside a nested generic are skipped: in
			// "K, java.util.Map<A, B>" the split falls right after K.
			while (i < type.length()) {
				if (type.charAt(i) == '<') {
					j++;
				} else if (type.charAt(i) == '>') {
					j--;
				} else if ((type.charAt(i) == ',') && j == 0) {
					break;
				}
				i++;
			}
			String type1 = type.substring(0, i);
			String type2 = type.substring(i + 1);
			type1 = type1.trim();
			type2 = type2.trim();
			return result.append(parseStringType(type1, cls, pojos))
					.append(", ")
					.append(parseStringType(type2, cls, pojos))
					.append(">")
					.toString();
		} else if (type.startsWith("java.util.List") || type.startsWith("java.util.Set")) {
			StringBuilder result = new StringBuilder("std::");
			// List maps to std::vector and Set to std::set, each with its own include.
			String typeContainer = type.startsWith("java.util.List")?"vector":"set";
			result.append(typeContainer).append("<");
			cls.addInclude("<" + typeContainer + ">");
			String containerTypeName;
			if (type.startsWith("java.util.List")) {
				containerTypeName = "List<";
			} else {
				containerTypeName = "Set<";
			}
			type = type.trim();
			type = deleteFromStart(type, containerTypeName);
			type = deleteFromEnd(type, ">");
			String res = parseStringType(type, cls, pojos);
			return result.append(res).append(">").toString();
		} else if (type.contains("void") && !type.startsWith("java.util.Optional")) {
			return "void";
		} else if (type.startsWith("java.util.Optional")) {
			cls.addInclude("<optional>");
			type = deleteFromStart(type, "java.util.Optional");
			// After the prefix is removed only "<...>" remains, and dropping its first and last
			// characters leaves the inner type: "java.util.Optional<java.lang.Integer>" gives
			// "java.lang.Integer".
			return "std::optional<" + parseStringType(type.substring(1, type.length() - 1), cls, pojos) + ">";
		}
		System.out.println("class " + type + " is unknown");
		return "unknown";
	}
	
	// заменяет null в числовых полях нулями и рекурсивно обходит вложенные объекты и списки
	protected Object fillNulls(Object object) {
		Class<?> cls = object.getClass();
		for (Field f: cls.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			// Matching the lowercased simple name covers int, Integer, float, Float, double and
			// Double; other number types, such as long, are left alone.
			boolean numeric = List.of("float", "integer", "int", "double").contains(f.getType().getSimpleName().toLowerCase());
			// True for any type in the project package, enums included.
			boolean pojo = f.getType().getPackageName().startsWith("ru.ixsatia.uavconfdetpojo");
			boolean listPojos = f.getType() == List.class && f.getGenericType().getTypeName().contains("ru.ixsatia.uavconfdetpojo");
			if (numeric || pojo || listPojos) {
				try {
					// Getter and setter names come from getFieldMethod. A field without both, or
					// whose reflective call fails, is skipped silently.
					Object value = cls.getDeclaredMethod(getFieldMethod(f.getName(), "get")).invoke(object);
					Method setter = cls.getDeclaredMethod(getFieldMethod(f.getName(), "set"), f.getType());
					// Only boxed fields can read back null, so the zero is boxed to match the
					// field's type: 0f, 0d or 0.
					if (value == null) {
						if (numeric) {
							switch (f.getType().getSimpleName().toLowerCase()) {
								case "float": setter.invoke(object, f.getType().cast(0f)); break;
								case "double": setter.invoke(object, f.getType().cast(0d)); break;
								default: setter.invoke(object, f.getType().cast(0)); break;
							}
						}
					} else if (pojo) {
						// fillNulls returns the object it was given, so this writes the same
						// nested object back after its nulls are filled.
						setter.invoke(object, fillNulls(f.getType().cast(value)));
					} else if (listPojos) {
						List<?> list = (List<?>) value;
						// Only the first element's class is checked. Elements are fixed in place,
						// and the list itself is not replaced.
						if (!list.isEmpty() && list.get(0).getClass().getPackageName().startsWith("ru.ixsatia.uavconfdetpojo")) {
							list.forEach(o -> fillNulls(o));
						}
					}
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {}
			}
		}
		return object;
	}
}
