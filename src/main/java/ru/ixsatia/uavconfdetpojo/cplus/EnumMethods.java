/*
 * Generates C++ text for Java enums by reflection and adds it to ClassFile objects for a header, a
 * source and a struct file. parseEnumFields writes the enum class, values(), a struct with one
 * member per accepted getter, a static array holding one initializer per constant, and the length
 * and value fields. declareEnumMethods writes ordinal(), name(), getLength(), two operators and
 * one accessor per getter that reads that array at ordinal(). Both methods must agree on the array
 * name from getEnumArrayName and on the member names from typeToName. convertData turns each
 * getter result into initializer text and recurses into arrays, collections and project objects.
 */
package ru.ixsatia.uavconfdetpojo.cplus;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;

public class EnumMethods extends CommonMethods {

  /**
   * A name that already ends in Enum is kept and any other is first passed through getEnumName, so
   * FooEnum gives FooEnum_values. getEnumStructName below follows the same rule and gives
   * FooEnumBase.
   */
  protected String getEnumArrayName(String enumName) {
    String name = enumName.endsWith("Enum") ? enumName : getEnumName(enumName);
    return String.format("%s_values", name);

  }

  protected String getEnumStructName(String enumName) {
    String name = enumName.endsWith("Enum") ? enumName : getEnumName(enumName);
    return String.format("%sBase", name);
  }

  /**
   * ordinal() works because parseEnumFields numbers the enumerators 0, 1, 2 in declaration order,
   * so the cast value is also the index into the values array. name() uses magic_enum to turn
   * value into its identifier, which is why the source file gets that include.
   */
  protected void declareEnumMethods(Class<?> clazz, ClassFile headerFile, ClassFile sourceFile, List<Class> parsed) {
    sourceFile.addInclude("<magic_enum/magic_enum.hpp>");
    String name = getEnumName(clazz.getSimpleName());
    String methodName = clazz.getSimpleName();
    Map.Entry<String, String> field = Map.entry("ordinal",
        "int " + methodName + "::ordinal() const\n" + //
            "{\n" + //
            "return static_cast<int>(value);\n" + //
            "}");
    sourceFile.addMethod(field);
    field = Map.entry("name",
        "std::string " + methodName + "::name() const\n" + //
            "{\n" + //
            "return std::string(magic_enum::enum_name(value));\n" + //
            "}");
    sourceFile.addMethod(field);
    // The header declares getLength as static and the source defines it; it returns the static
    // length field that parseEnumFields sets to the number of constants.
    field = Map.entry("getLength", "static int getLength();");
    headerFile.addMethod(field);
    field = Map.entry("getLength", "int " + methodName + "::getLength()\n" + //
        "{\n" + //
        "return length;\n" + //
        "}");
    sourceFile.addMethod(field);
    // Both operators carry their bodies in the header, so they need no source entry. operator<
    // orders wrappers by declaration position.
    field = Map.entry("string", "operator std::string() const {\n" + //
        "return name();\n" + //
        "}");
    headerFile.addMethod(field);
    field = Map.entry("<", "bool operator<(const " + methodName + "& other) const {\n" + //
        "return this->ordinal() < other.ordinal();\n" + //
        "}");
    headerFile.addMethod(field);
    // For a getter such as getFrequency, the source gets an accessor returning
    // Name_values[ordinal()].frequency and the header gets its declaration. The member name must
    // match the struct member written by parseEnumFields, and it does because both come from
    // typeToName.
    for (Method method : clazz.getMethods()) {
      if (isStaticEnumMethod(method)) {
        String retType = getMethodType(method, headerFile, parsed);
        field = Map.entry(method.getName(),
            retType + " " + clazz.getSimpleName() + "::" + method.getName() + "()\n" + //
                "{\n" + //
                "return " + getEnumArrayName(name) + "[ordinal()]." + typeToName(method.getName()) + ";\n" + //
                "}");
        sourceFile.addMethod(field);
        field = Map.entry(method.getName(), retType + " " + method.getName() + "();");
        headerFile.addMethod(field);
      }
    }
    // Only MsgType gets this extra include: the Proto enum header path with its first character
    // removed, wrapped in quotes.
    if (clazz == MsgType.class) {
      headerFile.addInclude("\"" + getEnumHeaderPath(Proto.class, "").substring(1) + "\"");
    }
  }

  /**
   * Drops the get or is text and lowercases the first character, so getFrequency gives frequency
   * and isActive gives active.
   */
  protected String typeToName(String name) {
    if (name.startsWith("get")) {
      name = name.replace("get", "");
    } else if (name.startsWith("is")) {
      name = name.replace("is", "");
    }
    name = name.toLowerCase().charAt(0) + name.substring(1);
    return name;
  }

  /**
   * Does nothing for a class that is not an enum. Otherwise it writes the enum class to
   * structFile, values() to the header and source, and then the struct type, static array, length
   * and value field to the header.
   */
  protected void parseEnumFields(Class<?> clazz, ClassFile headerFile, ClassFile sourceFile, ClassFile structFile,
      List<Class> parsed) {
    if (!clazz.isEnum()) {
      return;
    }
    Object[] enumConstants = clazz.getEnumConstants();
    String name = getEnumName(clazz.getSimpleName());
    StringBuilder enumBuilder = new StringBuilder();
    enumBuilder.append("typedef enum class _" + name + " : int {\n");
    Map.Entry<String, String> field = Map.entry("values", "static std::vector<" + name + "> values();");
    headerFile.addMethod(field);
    headerFile.addInclude("<vector>");
    StringBuilder valuesBuilder = new StringBuilder();
    valuesBuilder.append("std::vector<" + name + "> " + clazz.getSimpleName() + "::values()\n{\n" + "return std::vector<"
        + name + ">{\n");
    // One pass builds both the enumerator list and values(). For constants A and B the enum gets A
    // = 0 and B = 1, each followed by a comma, which C++ accepts. values() returns {Name::A,
    // Name::B}; its separator goes before every item except the first, so the vector has no
    // trailing comma.
    for (int i = 0; i < enumConstants.length; i++) {
      String enumKey = ((Enum<?>) enumConstants[i]).name();
      String nextLine = ",\n";
      enumBuilder.append(enumKey + " = " + i + ",\n");
      if (i == 0) {
        nextLine = "";
      }
      valuesBuilder.append(nextLine + name + "::" + enumKey);
    }
    enumBuilder.append("} " + name + ";");
    structFile.addStaticData(enumBuilder.toString());
    valuesBuilder.append("\n};\n}");
    sourceFile.addMethod(Map.entry("values", valuesBuilder.toString()));
    StringBuilder structBuilder = new StringBuilder();
    structBuilder.append("typedef struct _" + getEnumStructName(name) + " {\n");
    StringBuilder dataBuilder = new StringBuilder();
    int size = 0;
    // Initializers are positional. Every constant reads the getters of the enum class itself, so
    // they come out of getMethods() in the same order as the struct members, and a constant with
    // its own class body is still reached through the overriding method.
    for (Object value : enumConstants) {
      String key = ((Enum<?>) value).name();
      if (!dataBuilder.isEmpty()) {
        dataBuilder.append(", \n");
      }
      dataBuilder.append("{\n");
      // size counts the constants and becomes both the array bound and the value of length.
      size++;
      try {
        Object enumObj = clazz.cast(Enum.valueOf((Class<? extends Enum>) clazz, key));
        for (Method method : clazz.getMethods()) {
          if (isStaticEnumMethod(method)) {
            String line = getMethodType(method, sourceFile, parsed) + " " + typeToName(method.getName()) + ";\n";
            // Every constant walks the same getters, so without this check each member would be
            // written once per constant. The test searches the whole struct text for the exact
            // line.
            if (!structBuilder.toString().contains(line)) {
              structBuilder.append(line);
            }
            Object invoked = method.invoke(enumObj);
            // A Map result becomes a braced list of std::pair entries. The block ends in },\n like
            // a scalar, so the next member follows after the comma.
            if (method.getReturnType() == Map.class) {
              StringBuilder mapItemBuilder = new StringBuilder();
              ((Map<?, ?>) invoked).forEach((k, v) -> {
                if (!mapItemBuilder.isEmpty()) {
                  mapItemBuilder.append(",\n");
                }
                mapItemBuilder.append("std::pair(");
                String keyData = convertData(k, headerFile, parsed);
                // Each converted key and value loses its two-character ending: key 5 becomes
                // "5,\n" and then 5, which gives std::pair(5, "x") for the value "x". Converted
                // text of two characters or fewer adds nothing.
                if (keyData.length() > 2) {
                  mapItemBuilder.append(keyData.substring(0, keyData.length() - 2));
                }
                mapItemBuilder.append(", ");
                String valueData = convertData(v, headerFile, parsed);
                if (valueData.length() > 2) {
                  mapItemBuilder.append(valueData.substring(0, valueData.length() - 2));
                }
                mapItemBuilder.append(")");
              });
              dataBuilder.append("{\n" + mapItemBuilder.toString() + "\n},\n");
            } else if (invoked != null) {
              dataBuilder.append(convertData(invoked, headerFile, parsed));
            } else {
              dataBuilder.append("nullptr,\n");
            }
          }
        }
      } catch (Exception e) {
        // A getter that throws is only printed. The constant's braces are still closed at the next
        // step, and size has already counted the constant.
        System.out.println("Error " + e.getMessage());
      }
      dataBuilder.append("\n}");
    }
    structBuilder.append("} " + getEnumStructName(name) + ";");
    headerFile.addStaticData(structBuilder.toString());
    headerFile.addStaticData("static " + getEnumStructName(name) + " " + getEnumArrayName(name) + "[" + size + "] = {\n"
        + dataBuilder.toString() + "\n" + "};");
    headerFile.addField("static const int", "length{" + size + "}");
    headerFile.addField(name, "value");
  }

  /**
   * Takes zero-argument methods named get... or is... from getMethods, which includes public
   * inherited methods. Leaving out Class return types drops getClass and getDeclaringClass, which
   * every enum inherits.
   */
  protected boolean isStaticEnumMethod(Method method) {
    return (method.getName().startsWith("get") || method.getName().startsWith("is"))
        && method.getReturnType() != Class.class
        && method.getParameterCount() == 0;
  }

  /**
   * Adds a static lookup from text. magic_enum::enum_cast returns an empty optional when the text
   * names no enumerator.
   */
  protected void implEnumByString(Class<?> clazz,
      ClassFile headerFile,
      ClassFile sourceFile) {
    if (!clazz.isEnum()) {
      return;
    }
    String name = clazz.getSimpleName();
    String enumName = getEnumName(name);
    headerFile.addMethod(Map.entry("getEnumValue",
        "static std::optional<" + enumName + "> getEnumValue(std::string str);"));
    String method = "std::optional<" + enumName + "> " + name + "::getEnumValue(std::string str)\n{\n";
    String body = "return magic_enum::enum_cast<" + enumName + ">(str);\n}";
    headerFile.addInclude("<optional>");
    sourceFile.addMethod(Map.entry("getEnumValue", method + body));
  }

  /**
   * Returns C++ initializer text. Scalars, strings, enums and library objects end in ",\n". Arrays,
   * ArrayLists and sets end in "}, ", and an empty ArrayList or Set returns "{}, ".
   */
  @SuppressWarnings("unchecked")
  protected String convertData(Object data, ClassFile headerFile, List<Class> parsed) {
    Class<?> dataClazz = data.getClass();
    // Boxed primitives use toString, so Integer 5 gives 5 followed by ",\n".
    if (baseTypeClasses.containsKey(dataClazz)) {
      return data.toString() + ",\n";
    } else if (dataClazz == String.class) {
      return "\"" + data.toString() + "\",\n";
    } else if (dataClazz.isEnum()) {
      // An enum from the project package is named through getEnumName; any other enum keeps its
      // simple name.
      if (dataClazz.getName().contains(libName)) {
        return getEnumName(dataClazz.getSimpleName()) + "::" + data.toString() + ",\n";
      }
      return dataClazz.getSimpleName() + "::" + data.toString() + ",\n";
    } else if (dataClazz.isArray()) {
      StringBuilder arrayBuilder = new StringBuilder();
      // The element type comes from the declared component type, and each element is converted
      // recursively. An Integer[] holding 1 and 2 gives std::vector<T>{ then 1,\n 2,\n and "}, ",
      // where T is what parseType returns.
      arrayBuilder.append("std::vector<" + parseType(dataClazz.getComponentType(), headerFile, parsed) + ">{\n");
      headerFile.addInclude("<vector>");
      for (int i = 0; i < Array.getLength(data); i++) {
        Object value = Array.get(data, i);
        arrayBuilder.append(convertData(value, headerFile, parsed));
      }
      arrayBuilder.append("}, ");
      return arrayBuilder.toString();
    } else if (dataClazz == ArrayList.class) {
      ArrayList<Object> list = ((ArrayList<Object>) ArrayList.class.cast(data));
      StringBuilder arrayBuilder = new StringBuilder();
      if (list != null && !list.isEmpty()) {
        Object value = list.get(0);
        arrayBuilder.append("std::vector<" + parseType(value.getClass(), headerFile, parsed) + ">{\n");
        for (Object value2 : list) {
          arrayBuilder.append(convertData(value2, headerFile, parsed));
        }
        arrayBuilder.append("}, ");
      }
      return arrayBuilder.isEmpty() ? "{}, " : arrayBuilder.toString();
    } else if (data instanceof Set) {
      Set<Object> list = (Set<Object>) Set.class.cast(data);
      StringBuilder arrayBuilder = new StringBuilder();
      if (list != null && !list.isEmpty()) {
        Iterator<Object> iterator = list.iterator();
        Object value = iterator.next();
        arrayBuilder.append("std::set<" + parseType(value.getClass(), headerFile, parsed) + ">{\n");
        arrayBuilder.append(convertData(value, headerFile, parsed));
        iterator.forEachRemaining(item -> {
          arrayBuilder.append(convertData(item, headerFile, parsed));
        });
        arrayBuilder.append("}, ");
      }
      return arrayBuilder.isEmpty() ? "{}, " : arrayBuilder.toString();
    } else if (dataClazz.getName().contains(libName)) {
      StringBuilder objectBuilder = new StringBuilder();
      // Braces, so that a lone {} argument (an empty list) is not ambiguous with the copy
      // constructor.
      objectBuilder.append("std::make_shared<" + dataClazz.getSimpleName() + ">(" + dataClazz.getSimpleName() + "{");
      headerFile.addInclude(getInclude(dataClazz));
      List<List<Class<?>>> constructorParams = new ArrayList<>();
      var constructors = dataClazz.getConstructors();
      List<Map.Entry<Class, String>> fieldValues = new ArrayList<>();
      for (Constructor<?> c : constructors) {
        List<Class<?>> params = new ArrayList<>();
        Arrays.stream(c.getParameterTypes()).forEach(param -> params.add(param));
        constructorParams.add(params);
      }
      Object instance = dataClazz.cast(data);
      for (Method method : dataClazz.getMethods()) {
        // Values come from zero-argument methods whose names contain get, keyed by declared return
        // type. A null result or a failed call adds no entry, so no constructor parameter can
        // match it.
        if (method.getName().contains("get") && method.getParameterCount() == 0) {
          try {
            Object property = method.invoke(instance);
            if (property != null) {
              fieldValues.add(Map.entry(method.getReturnType(), convertData(property, headerFile, parsed)));
            }
          } catch (Exception e) {
            System.out.println("Error " + e.getMessage());
          }
        }
      }
      // Parameters are matched in order by scanning getter results forward from index and
      // consuming each exact type match. The longest constructor whose every parameter found a
      // match is taken. For example, params (int, String) against getters typed int then String
      // match both.
      constructorParams.sort((a, b) -> b.size() - a.size());
      for (List<Class<?>> params : constructorParams) {
        List<String> constrParams = new ArrayList<>();
        int index = 0;
        constructorParams: for (Class<?> param : params) {
          for (; index < fieldValues.size(); index++) {
            if (param == fieldValues.get(index).getKey()) {
              constrParams.add(fieldValues.get(index).getValue());
              // The labelled continue skips the inner loop's own increment, so this step moves
              // past the consumed getter. Without it, a following parameter of the same type would
              // take the same value.
              index++;
              continue constructorParams;
            }
          }
        }
        // A no-argument constructor always passes this test. If no constructor passes, the braces
        // stay empty and the result is make_shared<X>(X{}).
        if (constrParams.size() == params.size()) {
          Class<?>[] constrParamsClasses = new Class[params.size()];
          for (int i = 0; i < params.size(); i++) {
            constrParamsClasses[i] = params.get(i);
          }
          try {
            boolean first = true;
            for (String value : constrParams) {
              if (!first) {
                objectBuilder.append(", ");
              } else {
                first = false;
              }
              // Each converted value ends in a two-character separator, cut as in the Map branch.
              objectBuilder.append(value.substring(0, value.length() - 2));
            }
          } catch (Exception e) {
            System.out.println("Error " + e.getMessage());
          }
          break;
        }
      }
      // Closes the brace list and the call, ending in ",\n" like a scalar.
      objectBuilder.append("}),\n");
      return objectBuilder.toString();
    } else {
      return data.toString() + ",\n";
    }
  }

}
