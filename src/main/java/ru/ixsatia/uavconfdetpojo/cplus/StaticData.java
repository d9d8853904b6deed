/*
 * Holds fixed tables: the project package prefix, lists of C++ source, header and test paths,
 * optional libraries, and maps from Java types to C++ type names and includes. Static fields
 * initialize in textual order, so each name-keyed map must stay below the class-keyed map it
 * copies, or the stream would read null. enumNames is the only table filled at run time, by
 * loadEnumNames walking the project classes reachable through declared fields.
 */
package ru.ixsatia.uavconfdetpojo.cplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class StaticData {
  /**
   * Describes a library by its name, a condition string and its directory. All three are set at
   * construction and cannot change afterwards.
   */
  protected static class Library {
    private String name;
    private String condition;
    private String directory;

    public Library(String name, String condition, String directory) {
      this.name = name;
      this.condition = condition;
      this.directory = directory;
    }

    public String getName() {
      return name;
    }

    public String getCondition() {
      return condition;
    }

    public String getDirectory() {
      return directory;
    }
  }

  /**
   * Compared as a prefix against package and class names. Unlike projectName, it has no trailing
   * dot.
   */
  protected static final String libName = "ru.ixsatia.uavconfdetpojo";
  protected static final String listName = "java.util.List";
  protected static final String mapName = "java.util.Map";
  protected static final String optName = "java.util.Optional";
  protected static final String projectName = "ru.ixsatia.uavconfdetpojo.";
  protected static final String setName = "java.util.Set";

  protected static final List<String> mainDirectories = List.of(
      "uavconfdetpojo/",
      "src/",
      "uavconfdetpojo/enums/",
      "uavconfdetpojo/util/",
      "src/util/",
      "src/source/",
      "uavconfdetpojo/stats");

  protected static final List<String> utilSources = List.of(
      "util/utils.cpp",
      "util/serial-interface-adapter.cpp",
      "util/json-brace-counter.cpp",
      "util/log.cpp",
      "util/char-buffer.cpp",
      "util/json-merger.cpp");

  protected static final List<String> utilHeaders = List.of(
      "util/utils.h",
      "util/serial-interface.h",
      "util/serial-interface-adapter.h",
      "util/on-error-listener.h",
      "util/json-brace-counter.h",
      "util/log.h",
      "util/char-buffer.h",
      "util/json-merger.h",
      "util/base64.hpp",
      "util/json.hpp");

  protected static final List<String> otherSources = List.of(
      "source/custom-methods-realization.cpp");

  protected static final Map<String, String> copySources = Map.of(
      "source/drone-detection-iterator.cpp", "src/drone-detection-iterator.cpp",
      "source/drone-detection.cpp", "src/drone-detection.cpp",
      "source/drone-detector.cpp", "src/drone-detector.cpp");

  protected static final Map<String, String> copyHeaders = Map.of(
      "source/drone-detection-iterator.h", "uavconfdetpojo/drone-detection-iterator.h",
      "source/drone-detection.h", "uavconfdetpojo/drone-detection.h",
      "source/drone-detector.h", "uavconfdetpojo/drone-detector.h");

  /**
   * This list and the others built with new ArrayList can be added to. The constants built
   * directly with List.of or Map.of throw UnsupportedOperationException on any change.
   */
  protected static final List<String> testSources = new ArrayList<>(List.of(
      "drone-detector-test.cpp",
      "scan-result-msg-test.cpp",
      "nlohmann-test.cpp",
      "common-tests.cpp"));

  protected static final List<String> statsHeaders = new ArrayList<>(List.of(
      "stats/csv-stat-exporter.h",
      "stats/default-stat-range.h",
      "stats/epoch-formatted-stat-range.h",
      "stats/epoch-stat-range-sorter.h",
      "stats/freq-stat-range.h",
      "stats/freq-stat-range-sorter.h",
      "stats/stat-collector.h",
      "stats/stat-column.h",
      "stats/stat-columns.h",
      "stats/stat-exporter.h",
      "stats/stat-range.h",
      "stats/stat-ranges.h",
      "stats/stat-table-formatter.h",
      "stats/stat-table.h",
      "stats/table-formatter.h"));

  protected static final List<String> testStatsSources = new ArrayList<>(List.of(
      "stats/csv-stat-exporter-test.cpp",
      "stats/epoch-formatted-stat-range-test.cpp",
      "stats/epoch-stat-range-sorter-test.cpp",
      "stats/freq-stat-range-sorter-test.cpp",
      "stats/stat-collector-test.cpp",
      "stats/stat-table-test.cpp",
      "stats/table-formatter-test.cpp"));

  protected static final List<Library> libraries = new ArrayList<>(List.of(
      new Library("uav-tty-serial", "UAV_LIB_TTY", "libraries/ttyserial"),
      new Library("uav-libusb", "UAV_LIB_LIBUSB", "libraries/libusb"),
      new Library("uav-bluez", "UAV_LIB_BLUEZ", "libraries/bluez"),
      new Library("uav-flash-utils", "UAV_LIB_FLASH", "libraries/flash")));

  protected static final List<String> numericTypes = List.of("int", "bool", "long", "short", "float", "double");

  protected static final List<Class> specialTypes = List.of(Map.class, List.class, Optional.class, Class.class, Set.class);

  /**
   * Maps Java primitive classes to C++ type names. Both byte and char map to char.
   */
  protected static final Map<Class, String> primitives = Map.of(
      boolean.class, "bool",
      float.class, "float",
      int.class, "int",
      double.class, "double",
      long.class, "long",
      short.class, "short",
      char.class, "char",
      byte.class, "char",
      void.class, "void");

  /**
   * Keyed by Class.getName(), which for a primitive is the keyword itself, so boolean maps to
   * bool.
   */
  protected static final Map<String, String> primitivesStrings = primitives.entrySet()
      .stream().map(entry -> Map.entry(entry.getKey().getName(), entry.getValue()))
      .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));

  /**
   * The boxed wrappers map to the same C++ names as their primitives, with Byte again mapping to
   * char.
   */
  protected static final Map<Class, String> baseTypeClasses = Map.of(
      Boolean.class, "bool",
      Float.class, "float",
      Integer.class, "int",
      Double.class, "double",
      Long.class, "long",
      Short.class, "short",
      Character.class, "char",
      Byte.class, "char");

  /**
   * Keyed by full class name, so java.lang.Integer gives int.
   */
  protected static final Map<String, String> baseTypeStrings = baseTypeClasses.entrySet()
      .stream().map(entry -> Map.entry(entry.getKey().getName(), entry.getValue()))
      .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));

  /**
   * Each entry pairs a C++ type with the include it needs. String becomes std::string from
   * <string>, and Object becomes nlohmann::json from the project's json.hpp.
   */
  protected static final Map<Class, Map.Entry<String, String>> includedClasses = Map.of(
      String.class, Map.entry("std::string", "<string>"),
      Object.class, Map.entry("nlohmann::json", "\"uavconfdetpojo/util/json.hpp\""));

  protected static final Map<String, Map.Entry<String, String>> includedClassStrings = includedClasses.entrySet()
      .stream().map(entry -> Map.entry(entry.getKey().getName(), entry.getValue()))
      .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));

  /**
   * Holds the simple names of every project enum found so far. It is static and loadEnumNames only
   * appends to it, so names from earlier calls remain, and two enums with the same simple name in
   * different packages share one entry.
   */
  protected static List<String> enumNames = new ArrayList<>();

  /**
   * Each call starts a fresh visited list, so classes are walked again, while enumNames keeps its
   * earlier entries.
   */
  protected static void loadEnumNames(List<Class> exportClazzes) {
    List<Class> parsed = new ArrayList<>();
    exportClazzes.forEach(clazz -> addClass(clazz, parsed));
  }

  /**
   * Skips null, already visited and non-project classes, and records an enum's simple name only
   * once.
   */
  private static void addClass(Class clazz, List<Class> parsed) {
    if (clazz == null || parsed.contains(clazz)) {
      return;
    }
    if (!clazz.getPackageName().startsWith(libName)) {
      return;
    }
    if (clazz.isEnum()) {
      String name = clazz.getSimpleName();
      if (!enumNames.contains(name)) {
        enumNames.add(name);
      }
    }
    // The class is marked before its fields are walked, so a field of its own type, or a cycle
    // through other classes, stops at the visited check.
    parsed.add(clazz);
    // getDeclaredFields covers private fields but not inherited ones. getType gives the erased
    // type, so a List<Foo> field yields List, which fails the package check; classes named in
    // UavPlus are reached in addition.
    Arrays.stream(clazz.getDeclaredFields()).forEach(fld -> {
      addClass(fld.getType(), parsed);
      // isAnnotationPresent sees UavPlus only if that annotation is retained at run time.
      if (fld.isAnnotationPresent(UavPlus.class)) {
        // The value is a comma-separated list of fully qualified class names with no spaces. An
        // unknown name is reported, and the names after it are still loaded.
        String annotClass = fld.getAnnotation(UavPlus.class).value();
        String[] split = annotClass.split(",");
        for (String sp : split) {
          try {
            addClass(Class.forName(sp), parsed);
          } catch (ClassNotFoundException e) {
            System.err.println("UavPlus class not found: '" + sp + "' on field " + fld);
          }
        }
      }
    });
  }

}
