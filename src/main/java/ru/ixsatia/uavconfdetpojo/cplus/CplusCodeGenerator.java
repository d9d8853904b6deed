/*
 * Turns a set of Java model classes into a buildable C++ library by reflection. Each class becomes
 * a header and a source with fields, constructors, accessors, equality operators and nlohmann JSON
 * conversion; non-enum classes also get a builder, and enums also get a separate enum header.
 * parse drives the whole run: it parses the requested classes, then keeps parsing the classes they
 * reference until none are pending, then emits the shared MsgUtils and Defaults code, copies fixed
 * sources and libraries, and finally writes CMakeLists.txt and uavconfdetpojoConfig.cmake from the
 * state gathered along the way. Tests are a separate step: generateJsonParseTests records a test
 * source, and generateTests must follow it so that source is listed in the test build.
 */
package ru.ixsatia.uavconfdetpojo.cplus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetpojo.msg.Defaults;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;

/**
 * The run state lives in instance fields and is never reset, so a second parse on the same
 * instance skips classes it has already parsed and keeps appending to the lists it has already
 * built.
 */
public class CplusCodeGenerator extends EnumMethods {

    /**
     * Sub-directories already set up with addSubdirs, in first-seen order; both CMake writers turn
     * each one into an include directory under the uavconfdetpojo/ and src/ trees.
     */
    List<String> directories = new ArrayList<>();
    /**
     * Classes referenced by parsed classes that still need their own files. It is passed to the
     * type and enum helpers and filled by parseAnnotation, and refreshDependencies swaps in a
     * filtered copy, so a reference to the old list goes stale.
     */
    List<Class> dependencies = new ArrayList<>();
    /**
     * Classes whose files have been generated, in order; it stops repeat parsing and is the list
     * both CMake writers walk.
     */
    List<Class> parsed = new ArrayList<>();
    /**
     * Output-relative paths of the MsgUtils and Defaults files; createCMakeLists sorts them into
     * header and source sets by whether the path contains ".h" or ".cpp".
     */
    List<String> generatedFiles = new ArrayList<>();
    /**
     * File names of generated test sources, relative to the test directory, which generateTests
     * lists in the test build.
     */
    List<String> generatedTests = new ArrayList<>();

    /**
     * Returns without doing anything when the class list or the output directory is null or blank.
     * The order of steps matters: enum names are loaded before any class is parsed, and the build
     * files are written last because they read parsed, directories and generatedFiles, which the
     * earlier steps fill.
     */
    public void parse(List<Class> classes, String dirPath) {
        if (classes == null || dirPath == null || dirPath.isBlank()) return;
        loadEnumNames(classes);
        createMainDirectories(dirPath);
        for (Class clazz: classes) {
            // Duplicates in the input list, and classes parsed by an earlier call, are skipped.
            if (parsed.contains(clazz)) continue;
            parseClass(clazz, dirPath);
        }
        // Drops queued dependencies that were also in the input list and have now been parsed, so
        // they are not generated twice.
        refreshDependencies();
        List<Class> copy;
        // Parses pending dependencies pass by pass, since each parsed class can add new ones. The
        // loop ends when no dependencies remain pending.
        do {
            // Iterates a snapshot because parseClass appends to dependencies; walking the live
            // ArrayList while it grows would end in a ConcurrentModificationException.
            copy = new ArrayList<>();
            copy.addAll(dependencies);
            copy.forEach((d) -> parseClass(d, dirPath));
            refreshDependencies();
        } while (!dependencies.isEmpty());
        // Both of these add their output paths to generatedFiles, which createCMakeConfig and
        // createCMakeLists read below.
        generateCommonMethods(dirPath);
        generateDefaults(dirPath);
        // Copies the fixed utility and other sources: names ending in .cpp go under src/, and
        // everything else goes under uavconfdetpojo/.
        getSources(dirPath, utilSources);
        getSources(dirPath, utilHeaders);
        getSources(dirPath, otherSources);
        copySourcesByPath(dirPath, copyHeaders);
        copySourcesByPath(dirPath, copySources);
        // Stats headers are copied under uavconfdetpojo/ with their relative name kept, so "a/b.h"
        // lands at "uavconfdetpojo/a/b.h". A repeated name would make Collectors.toMap throw
        // IllegalStateException.
        copySourcesByPath(dirPath, statsHeaders.stream().collect(Collectors.toMap(s -> s, s -> "uavconfdetpojo/" + s)));
        copyLibraries(dirPath);
        createCMakeLists(dirPath);
        createCMakeConfig(dirPath);
    }

    /**
     * Creates the test directory with a stats subdirectory, copies the test main and the fixed
     * test sources, and writes a CMakeLists.txt that builds one gtest executable from the library
     * sources plus the tests. generatedTests must already hold the JSON parse test from
     * generateJsonParseTests for that test to be built.
     */
    public void generateTests(String dirPath) {
        File testsDir = new File(dirPath + "/test/");
        // The results of mkdir are not checked, so an existing directory is reused as it is.
        testsDir.mkdir();
        new File(dirPath + "/test/stats").mkdir();
        copyFile("tests/main.cpp", testsDir.getPath() + "/main.cpp");
        StringBuilder content = new StringBuilder();
        content
                .append("""
                        cmake_minimum_required(VERSION 3.5)
                        project(uavconfdetpojo-tests CXX)
                        
                        set(CMAKE_CXX_STANDARD 20)
                        set(CMAKE_CXX_STANDARD_REQUIRED ON)
                        set(CMAKE_C_STANDARD 20)
                        set(CMAKE_C_STANDARD_REQUIRED ON)
                                                
                        find_library(GEST gtest)
                                                
                        set(SOURCES
                        """);
        // Each entry is indented four spaces inside set(SOURCES ...). Entries are file names
        // relative to the test directory, which is where this CMakeLists.txt is written.
        generatedTests.forEach(source -> {
            content.append("    " + source + "\n");
        });
        testSources.forEach(source -> {
            copyFile("tests/" + source, testsDir.getPath() + "/" + source);
            content.append("    " + source + "\n");
        });
        // Stats test sources keep their own relative name, so names with a stats/ prefix depend on
        // the test/stats directory created above.
        testStatsSources.forEach(source -> {
            copyFile("tests/" + source, testsDir.getPath() + "/" + source);
            content.append("    " + source + "\n");
        });
        // The rest points find_package at the parent directory, where createCMakeConfig writes
        // uavconfdetpojoConfig.cmake. It then scans ../libraries: each subdirectory holding a
        // *Config.cmake is loaded and, under its upper-cased name, contributes its
        // NAME_TEST_SOURCES, NAME_TEST_DIRS and NAME_TEST_INCLUDES lists. For a directory named
        // foo these are FOO_TEST_SOURCES and so on.
        content
                .append("""
                        )
                                                
                        set(uavconfdetpojo_DIR "../")
                        set(UAVCONFDETPOJO_DIR "../")
                        find_package(uavconfdetpojo CONFIG REQUIRED)
                        set(UAVCONFDETPOJO_LIB_SOURCES
                            ${UAVCONFDETPOJO_SOURCES}
                            ${UAVCONFDETPOJO_HEADERS}
                            ${JSON_SOURCES}
                            ${UTILS_SOURCES}
                        )
                                                
                        set(UAV_LIBS_TEST_SOURCES
                        )
                                                
                        set(UAV_LIBS_TEST_DIRS
                        )
                                                
                        set(UAV_LIBS_TEST_INCLUDES
                        )
                                                
                        file(GLOB UAV_LIBRARIES LIST_DIRECTORIES true "${CMAKE_CURRENT_SOURCE_DIR}/../libraries/*")
                        foreach(dir ${UAV_LIBRARIES})
                            if(IS_DIRECTORY ${dir})
                                file(GLOB CONFIG_FILES "${dir}/*Config.cmake")
                                if(CONFIG_FILES)
                                    get_filename_component(libname ${dir} NAME)
                                    set(${libname}_DIR "${dir}")
                                    find_package(${libname} REQUIRED)
                                    
                                    string(TOUPPER ${libname} LIB_NAME)
                                    
                                    set(LIB_TEST_SOURCES ${LIB_NAME}_TEST_SOURCES)
                                    set(LIB_TEST_DIRS ${LIB_NAME}_TEST_DIRS)
                                    set(LIB_TEST_INCLUDES ${LIB_NAME}_TEST_INCLUDES)
                                                            
                                    list(APPEND UAV_LIBS_TEST_SOURCES ${${LIB_TEST_SOURCES}})
                                    list(APPEND UAV_LIBS_TEST_DIRS ${dir})
                                    list(APPEND UAV_LIBS_TEST_DIRS ${${LIB_TEST_DIRS}})
                                    list(APPEND UAV_LIBS_TEST_INCLUDES ${${LIB_TEST_INCLUDES}})
                    
                                endif()
                            endif()
                        endforeach()
                        
                        add_executable(${PROJECT_NAME}
                            ${UAVCONFDETPOJO_LIB_SOURCES}
                            ${SOURCES}
                            ${UAV_LIBS_TEST_SOURCES}
                            main.cpp
                        )
                        target_link_libraries(${PROJECT_NAME} PRIVATE
                            gtest
                            ${UAV_LIBS_TEST_INCLUDES}
                        )
                        target_include_directories(${PROJECT_NAME} PRIVATE
                            src/gtest/
                            ${UAVCONFDETPOJO_INCLUDE_DIRS}
                            ${UAV_LIBS_TEST_DIRS}
                        )
                        """);
        // A write failure is only reported on standard error; the method does not throw.
        try {
            BufferedWriter writer = Files.newBufferedWriter(openNewFile(testsDir.getPath() + "/CMakeLists.txt").toPath());
            writer.write(content.toString());
            writer.close();
        } catch (IOException e) {
            System.err.println("Failed writing tests CMakeLists");
        }
    }

    /**
     * Generates the header and source for one class, and for an enum its bare enum header as well.
     * The steps are ordered: parseFields fills the header's field list before parseConstructors
     * and parseMethods read it, and nothing is written until every member has been added. The
     * class is recorded in parsed only at the end, after which refreshDependencies drops it from
     * pending work.
     */
    public void parseClass(Class clazz, String dirPath) {
        String subDir = getSubDir(clazz);
        // A blank sub-directory puts the class at the top level with no extra directory; every
        // other sub-directory is set up only once.
        if (!subDir.isBlank() && !directories.contains(subDir)) {
            addSubdirs(clazz, dirPath);
            directories.add(subDir);
        }
        ClassFile headerFile = ClassFile.newHeader(dirPath, clazz);
        ClassFile sourceFile = ClassFile.newSource(dirPath, clazz);
        // The source includes the class's own header.
        sourceFile.addInclude(getInclude(clazz));
        String className = clazz.getSimpleName();
        addJsonMethods(clazz, headerFile, sourceFile, dirPath);
        if (clazz.isEnum()) {
            // The wrapper class header includes the bare enum header that enumFile writes below.
            headerFile.addInclude("\"uavconfdetpojo/enums/" + toSnake(getEnumName(className)) + ".h\"");
            sourceFile.addInclude("<magic_enum/magic_enum.hpp>");
            ClassFile enumFile = ClassFile.newEnumHeader(dirPath, clazz);
            declareEnumMethods(clazz, headerFile, sourceFile, dependencies);
            // Enum constants go into both the wrapper files and the bare enum header, which is
            // complete after this step and is written at once.
            parseEnumFields(clazz, headerFile, sourceFile, enumFile, dependencies);
            enumFile.writeToFile();
        }
        if (!clazz.isEnum())
            parseFields(clazz, headerFile);
        parseConstructors(clazz, headerFile, sourceFile);
        parseMethods(clazz, headerFile, sourceFile);
        headerFile.writeToFile();
        sourceFile.writeToFile();
        parsed.add(clazz);
    }

    /**
     * Emits constructors for the class and, for non-enums, matching builder constructors. Every
     * class gets a default constructor, and enums also get one from the enum value and one from a
     * string. Each constructor annotated with UavPlus becomes a C++ constructor with the same
     * parameters, plus a builder constructor that forwards them.
     */
    private void parseConstructors(Class clazz, ClassFile headerFile, ClassFile sourceFile) {
        String className = clazz.getSimpleName();
        // This declaration serves both branches: for an enum it matches the no-argument definition
        // emitted below, and otherwise it matches the definition built in sourceConstructor.
        headerFile.addConstructor(className + "();");
        StringBuilder sourceConstructor = new StringBuilder();
        sourceConstructor.append(className + "::" + className);
        if (clazz.isEnum()) {
            String enumName = getEnumName(className);
            headerFile.addConstructor(className + "(" + enumName + " value);");
            sourceFile.addConstructor(sourceConstructor.toString() +
                    "(" + enumName + " value):\n" +
                    "value(value)\n" +
                    "{}");
            // The default enum value is the enumerator with numeric value 0, written as Name{0}.
            sourceFile.addConstructor(sourceConstructor.toString() +
                    "():\n" +
                    "value(" + enumName + "{0})\n" +
                    "{}");
            headerFile.addConstructor(className + "(std::string str);");
            // A string that magic_enum cannot match to an enumerator name falls back to the same
            // zero value instead of failing.
            sourceFile.addConstructor(sourceConstructor.toString() +
                    "(std::string str):\n" +
                    "value(magic_enum::enum_cast<" + enumName + ">(str).value_or(" + enumName + "{0}))\n" +
                    "{}");
        } else {
            sourceConstructor.append("()");
            // A subclass first runs its superclass's default constructor. For a direct Msg
            // subclass the body also stores the class's own MsgType constant: for a class Foo
            // whose constant is FOO, the output is Foo::Foo(): Msg() followed by a block calling
            // this->setType(E::FOO), where E is the name getEnumName gives for MsgType.
            if (headerFile.isInherited()) {
                sourceConstructor.append(":\n");
                sourceConstructor.append(clazz.getSuperclass().getSimpleName() + "()");
                sourceConstructor.append("\n{");
                if (clazz.getSuperclass() == Msg.class)
                    sourceConstructor.append("\nthis->setType(" + getEnumName("MsgType") + "::" + MsgType.getByClass(clazz).name() + ");\n");
                sourceConstructor.append("}");
            } else sourceConstructor.append("{}");
            sourceFile.addConstructor(sourceConstructor.toString());
        }
        if (!clazz.isEnum()) {
            String builderName = getBuilderName(className);
            headerFile.addBuilderConstructor(builderName + "();");
            // The builder starts from a default-constructed instance held in its builder field.
            sourceFile.addBuilderConstructor(builderName + "::" + builderName + "():\n"
                    + getBuilderField(className) + "(" + className + "())\n"
                    + "{}");
        }
        for (Constructor constructor: clazz.getDeclaredConstructors()) {
            if (constructor.isAnnotationPresent(UavPlus.class)) {
                // Field names come from the annotation as a comma list and are paired with the
                // parameters by position; they are not trimmed, so "a, b" yields " b".
                String[] fieldNames = ((UavPlus) constructor.getAnnotation(UavPlus.class)).value().split(",");
                StringBuilder headerConstructor = new StringBuilder("(");
                StringBuilder definitionFields = new StringBuilder();
                StringBuilder builderFields = new StringBuilder();
                Parameter[] params = constructor.getParameters();
                for (int i = 0; i < params.length; i++) {
                    // Special types are converted from their full generic type name, such as
                    // java.util.List<java.lang.String>, so the type arguments reach the converter;
                    // other parameters use the raw class.
                    if (specialTypes.contains(params[i].getType())) {
                        headerConstructor.append(parseStringType(params[i].getParameterizedType().getTypeName(), sourceFile, dependencies));
                    } else
                        headerConstructor.append(parseType(params[i].getType(), sourceFile, dependencies));
                    // Example: the value "lat,lon" on a two-parameter constructor of Point gives
                    // Point(T1 lat, T2 lon); in the header and the initialiser list
                    // lat(lat),\nlon(lon) in the source.
                    if (i < fieldNames.length) {
                        headerConstructor.append(" " + fieldNames[i]);
                        if (!definitionFields.isEmpty()) definitionFields.append(",\n");
                        definitionFields.append(fieldNames[i] + "(" + fieldNames[i] + ")");
                        if (!builderFields.isEmpty()) builderFields.append(", ");
                        builderFields.append(fieldNames[i]);
                    } else {
                        // Parameters beyond the annotated names take the name of the header field
                        // at the same index, so the header must hold at least as many fields as
                        // the constructor has parameters, in matching order.
                        String fieldName = headerFile.getFields().get(i).getName();
                        headerConstructor.append(" " + fieldName);
                        if (!definitionFields.isEmpty()) definitionFields.append(",\n");
                        definitionFields.append(fieldName + "(" + fieldName + ")");
                        if (!builderFields.isEmpty()) builderFields.append(", ");
                        builderFields.append(fieldName);
                    }
                }
                headerConstructor.append(")");
                headerFile.addConstructor(className + headerConstructor.toString() + ";");
                sourceFile.addConstructor(className + "::" + className + headerConstructor.toString() + ":\n"
                        + definitionFields.toString() + "\n"
                        + "{}");
                String builderName = getBuilderName(className);
                headerFile.addBuilderConstructor(builderName + headerConstructor.toString() + ";");
                // In the example, the builder constructor with the same parameters wraps
                // Point(lat, lon) in its builder field.
                sourceFile.addBuilderConstructor(builderName + "::" + builderName + headerConstructor.toString() + ":\n"
                        + getBuilderField(className) + "(" + clazz.getSimpleName() + "(" + builderFields.toString() + "))\n"
                        + "{}");
            }
        }
    }

    /**
     * Declares the non-static fields of a non-enum class in the header and builds the nlohmann
     * macro that names every field to be serialised. For a direct Msg subclass the macro lists
     * Msg's non-static fields first, so inherited fields are read and written along with the
     * subclass's own.
     */
    private void parseFields(Class cl, ClassFile file) {
        Field[] fields = cl.getDeclaredFields();
        StringBuilder fieldsString = new StringBuilder();
        fieldsString.append("NLOHMANN_DEFINE_TYPE_INTRUSIVE_WITH_DEFAULT(" + cl.getSimpleName());
        file.addInclude("\"uavconfdetpojo/util/json.hpp\"");
        if (cl != Msg.class && cl.getSuperclass() == Msg.class)
            Arrays.stream(Msg.class.getDeclaredFields()).forEach((f) -> {
                if (!Modifier.isStatic(f.getModifiers()))
                    fieldsString.append(",\n" + f.getName());
            });
        for (Field field : fields) {
            // Static fields never become members. One is emitted only when it carries UavPlus, is
            // neither a Gson instance nor a special type, and maps to a numeric C++ type; the
            // annotation value is then pasted verbatim as its initialiser. A static int MAX
            // annotated "10" gives static constexpr T MAX {10}; where T is the converted type.
            if (Modifier.isStatic(field.getModifiers())) {
                if (field.getType() != Gson.class && field.isAnnotationPresent(UavPlus.class)) {
                    UavPlus annotation = field.getAnnotation(UavPlus.class);
                    if (!specialTypes.contains(field.getType())) {
                        String type = parseType(field.getType(), file, dependencies);
                        if (numericTypes.contains(type)) {
                            String value = annotation.value();
                            String line = type + " " + field.getName();
                            String end = " {" + value + "};\n";
                            file.addStaticField("static constexpr " + line + end);
                        }
                    }
                }
                continue;
            }
            // On a regular field, UavPlus names the classes the field refers to; these are
            // included and queued as dependencies.
            if (field.isAnnotationPresent(UavPlus.class))
                parseAnnotation(field.getAnnotation(UavPlus.class), file);
            String type;
            if (specialTypes.contains(field.getType())) {
                type = parseStringType(field.getGenericType().getTypeName(), file, dependencies);
            } else type = parseType(field.getType(), file, dependencies);
            String access;
            // Msg's fields are protected so the generated subclasses can reach them; all other
            // fields are private and reached through the accessors that parseMethods adds.
            if (cl == Msg.class) access = "protected";
            else access = "private";
            // A UavOptional field is wrapped in std::optional of its converted type.
            if (field.isAnnotationPresent(UavOptional.class))
                file.addField("std::optional<" + type + ">", field.getName(), access);
            else
                file.addField(type, field, access);
            fieldsString.append(",\n" + field.getName());
        }
        fieldsString.append(")");
        if (!cl.isEnum()) {
            String declare = fieldsString.toString();
            // Msg's own macro lists only type and does not use the _WITH_DEFAULT form; the
            // from_json emitted for std::shared_ptr<Msg> relies on this to read just the type
            // before picking the concrete class. The other classes use _WITH_DEFAULT, under which
            // missing JSON keys keep their default-constructed values.
            if (cl == Msg.class) declare = "NLOHMANN_DEFINE_TYPE_INTRUSIVE(Msg,\ntype)";
            file.addStringData(ClassFile.Position.PUBLIC_TYPEDEF, declare);
            // Every non-enum builder holds one instance of its class, which the builder methods
            // fill and build returns.
            file.addBuilderField(cl.getSimpleName() + " " + getBuilderField(cl.getSimpleName()) + ";");
        }
    }

    /**
     * Adds getters, setters, builder setters and equality operators from the header's field list,
     * so it must run after the fields are parsed. Custom methods are added first, so a custom
     * getter with the generated name suppresses the generated one.
     */
    private void parseMethods(Class clazz, ClassFile header, ClassFile source) {
        if (CustomValues.getCustomMethods().containsKey(clazz)) {
            CustomValues.getCustomMethods().get(clazz).getKey().forEach(i -> header.addInclude(i));
            CustomValues.getCustomMethods().get(clazz).getValue().forEach(h -> header.addMethod(h));
        }
        StringBuilder equating = new StringBuilder();
        equating.append("bool operator==(" + clazz.getSimpleName() + " other) const {\n");
        if (clazz.getSuperclass() == Msg.class) equating.append("if (this->getType() != other.getType()) return false;\n");
        for (ClassFile.CppField field: header.getFields()) {
            // Fields whose names contain "length{" or "initVals" get no accessors and take no part
            // in equality.
            if (field.getName().contains("length{") || field.getName().contains("initVals")) continue;
            // Msg's type field gets a fixed getType/setType pair instead of the generated
            // accessors and is not compared field by field, because operator== in Msg subclasses
            // checks the type up front.
            if (field.getType().equals("MsgTypeEnum") && field.getName().equals("type")) {
                header.addMethod(Map.entry("getType", "MsgTypeEnum getType() const;"));
                source.addMethod(Map.entry("getType", "MsgTypeEnum " +
                        clazz.getSimpleName() + "::getType() const\n" +
                        "{\n" +
                        "return type;\n" +
                        "}"));
                header.addMethod(Map.entry("setType", "void setType(MsgTypeEnum type);"));
                source.addMethod(Map.entry("setType", "void " +
                        clazz.getSimpleName() + "::setType(MsgTypeEnum type)\n" +
                        "{\n" +
                        "this->type = type;\n" +
                        "}"));
                continue;
            }
            String get = getFieldMethod(field.getName(), "get");
            // The getter is skipped when a method with that name already exists; the setter is
            // always generated.
            if (!header.hasMethod(get)) {
                header.addMethod(Map.entry(get, field.getType() + " " + get + "() const;"));
                source.addMethod(Map.entry(get, field.getType() + " " +
                        clazz.getSimpleName() + "::" + get + "() const\n" +
                        "{\n" +
                        "return " + field.getName() + ";\n" +
                        "}"));
            }
            String set = getFieldMethod(field.getName(), "set");
            header.addMethod(Map.entry(set, "void " + set + "(" + field.getType() + " " + field.getName() + ");"));
            String setText = "void " + clazz.getSimpleName() + "::" + set + "(" + field.getType() + " " + field.getName() + ")\n" +
                    "{\n";
            String setBody = "this->" + field.getName() + " = " + field.getName() + ";\n" +
                    "}";
            source.addMethod(Map.entry(set, setText + setBody));
            // For a field lat of class Point, the builder gains a method lat(T lat) that calls the
            // held object's setter and returns *this, so calls can be chained before build.
            if (!clazz.isEnum()) {
                String builderName = getBuilderName(clazz.getSimpleName());
                header.addBuilderMethod(builderName + " " + field.getName() + "(" + field.getType() + " " + field.getName() + ");");
                source.addBuilderMethod(builderName + " " + builderName + "::" + field.getName() + "(" + field.getType() + " " + field.getName() + ")\n" +
                        "{\n" +
                        getBuilderField(clazz.getSimpleName()) + "." + getFieldMethod(field.getName(), "set") + "(" + field.getName() + ");\n" +
                        "return *this;\n" +
                        "}");
            }
            // std::any has no operator==, so fields of such types are left out of the comparison.
            if (!clazz.isEnum() && !field.getType().contains("std::any"))
                equating.append(getEqualsCheck(field, header));
        }
        if (clazz.isEnum()) {
            header.addMethod(Map.entry("ordinal", "int ordinal() const;"));
            header.addMethod(Map.entry("name", "std::string name() const;"));
            implEnumByString(clazz, header, source);
            // Enums compare only their held value.
            equating.append("return this->value == other.value;\n}\n");
            header.addInclude("<memory>");
        }
        if (!clazz.isEnum()) {
            implBuilder(clazz, header, source);
            equating.append("return true;\n}\n");
        }
        // MsgType gets no generated == or != operators; every other class gets both, with !=
        // defined as the negation of ==.
        if (clazz != MsgType.class) {
            header.addMethod(Map.entry("==", equating.toString()));
            header.addMethod(Map.entry("!=",
                    "bool operator!=(" + clazz.getSimpleName() + " other) const {\n" +
                    " return !(*this == other);\n" +
                    "}"));
        }
    }

    /**
     * Reads the annotation value as a comma list of fully qualified class names. Each name is
     * loaded with Class.forName, queued once as a dependency and included in the file. At the
     * first name that cannot be loaded, the remaining names are skipped and only a console message
     * is printed.
     */
    private void parseAnnotation(UavPlus annotation, ClassFile file) {
        String value = annotation.value();
        try {
            String[] values = value.split(",");
            for (String v: values) {
                Class c = Class.forName(v);
                if (!dependencies.contains(c)) dependencies.add(c);
                file.addInclude(getInclude(c));
            }
        } catch (ClassNotFoundException e) {
            System.out.println("Class " + value + "not found");
        }
    }

    /**
     * build returns a copy of the held object, and buildPtr returns a shared pointer to a new copy
     * of it.
     */
    private void implBuilder(Class clazz, ClassFile header, ClassFile source) {
        String builderName = getBuilderName(clazz.getSimpleName());
        String className = clazz.getSimpleName();
        header.addBuilderMethod(className + " build();");
        source.addBuilderMethod(className + " " +
                builderName + "::build()" +
                "{\n" +
                "return " + getBuilderField(className) + ";\n}");
        header.addBuilderMethod("std::shared_ptr<" + className + "> buildPtr();");
        source.addBuilderMethod("std::shared_ptr<" + className + "> " +
                builderName + "::buildPtr()" +
                "{\n" +
                "return std::make_shared<" + clazz.getSimpleName() + ">(" + getBuilderField(className) + ");\n}");
    }

    /**
     * Replaces dependencies with the entries not yet parsed, keeping first-seen order and one copy
     * of each; once it leaves the list empty, the dependency loop in parse stops.
     */
    private void refreshDependencies() {
        List<Class> newDeps = new ArrayList<>();
        dependencies.forEach(c -> {
            if (!parsed.contains(c) && !newDeps.contains(c)) newDeps.add(c);
        });
        dependencies = newDeps;
    }

    /**
     * Writes uavconfdetpojoConfig.cmake with every path prefixed by ${UAVCONFDETPOJO_DIR}/, so a
     * consumer that sets that variable, as the test CMakeLists.txt does, can compile the library
     * sources directly. Parsed classes contribute their header and source in parse order, and
     * enums also contribute their bare enum header.
     */
    public void createCMakeConfig(String dirPath) {
        try {
            BufferedWriter writer = Files.newBufferedWriter(openNewFile(dirPath + "/uavconfdetpojoConfig.cmake").toPath());
            List<String> classHeaders = new ArrayList<>();
            List<String> classSources = new ArrayList<>();
            parsed.forEach(c -> {
                classHeaders.add(getHeaderPath(c, "${UAVCONFDETPOJO_DIR}/"));
                if (c.isEnum()) classHeaders.add(getEnumHeaderPath(c, "${UAVCONFDETPOJO_DIR}/"));
                classSources.add(getSourcePath(c, "${UAVCONFDETPOJO_DIR}/"));
            });
            // These entries already contain "$", so writeSetCMakeSources writes them unchanged.
            classHeaders.addAll(copyHeaders.values().stream().map((s) -> "${UAVCONFDETPOJO_DIR}/" + s).toList());
            classSources.addAll(copySources.values().stream().map((s) -> "${UAVCONFDETPOJO_DIR}/" + s).toList());
            classHeaders.addAll(statsHeaders.stream().map(s -> "${UAVCONFDETPOJO_DIR}/uavconfdetpojo/" + s).toList());
            writeSetCMakeSources(writer, "UAVCONFDETPOJO_HEADERS", classHeaders, "    ");
            writeSetCMakeSources(writer, "UAVCONFDETPOJO_SOURCES", classSources, "    ");
            List<String> utils = new ArrayList<>();
            utils.addAll(generatedFiles);
            utils.addAll(utilHeaders);
            utils.addAll(utilSources);
            utils.addAll(otherSources);
            // The prefix passed as indent goes in front of each entry after writeSetCMakeSources
            // has added src/ or uavconfdetpojo/, so "util/json.hpp" becomes "
            // ${UAVCONFDETPOJO_DIR}/uavconfdetpojo/util/json.hpp".
            writeSetCMakeSources(writer, "UTILS_SOURCES", utils, "    ${UAVCONFDETPOJO_DIR}/");
            List<String> addDirectories = new ArrayList<>();
            // Include directories are the output root, each main directory, and every registered
            // sub-directory under both the header and source trees.
            addDirectories.add(".");
            addDirectories.addAll(mainDirectories);
            directories.forEach(d -> {
                addDirectories.add("uavconfdetpojo/" + d);
                addDirectories.add("src/" + d);
            });
            writeSetCMakeSources(writer, "UAVCONFDETPOJO_INCLUDE_DIRS", addDirectories, "    ${UAVCONFDETPOJO_DIR}/");
            writer.close();
        } catch (IOException e) {
            // Failures are printed and not rethrown.
            System.out.println("Error writing CMakeLists " + e.getMessage());
        }
    }

    /**
     * Writes the library's top-level CMakeLists.txt. It contains one HEADERS set and one SOURCES
     * set per sub-directory, a shared library built from all of them, install rules that place
     * each header set under the matching include sub-directory, optional library sub-directories,
     * and CPack packaging settings.
     */
    public void createCMakeLists(String dirPath) {
        try {
            BufferedWriter writer = Files.newBufferedWriter(openNewFile(dirPath + "/CMakeLists.txt").toPath());
            writer.write("""
                    cmake_minimum_required(VERSION 3.5)
                    
                    set(CMAKE_CXX_STANDARD 20)
                    set(CMAKE_CXX_STANDARD_REQUIRED ON)
                    set(CMAKE_C_STANDARD 20)
                    set(CMAKE_C_STANDARD_REQUIRED ON)
                    
                    if(NOT DEFINED PROJECT_VERSION)
                        set(PROJECT_VERSION 1.0.0)
                    endif()
                    
                    project(uavconfdetpojo VERSION ${PROJECT_VERSION} DESCRIPTION "uavconfdetpojo library")
                    
                    """);
            // headersMap and sourcesMap hold one entry per sub-directory in first-seen order, and
            // the loop below pairs them by index.
            List<Map.Entry<String, List<String>>> headersMap = new ArrayList<>();
            List<Map.Entry<String, List<String>>> sourcesMap = new ArrayList<>();
            List<String> enumHeaders = new ArrayList<>();
            parsed.forEach(c -> {
                String subDir = getSubDir(c);
                // A linear search finds this class's sub-directory group; a new group is appended
                // to both lists together.
                int cur = -1;
                for (int i = 0; i < headersMap.size(); i++) {
                    if (headersMap.get(i).getKey().equals(subDir)) {
                        cur = i;
                        break;
                    }
                }
                if (cur == -1) {
                    cur = headersMap.size();
                    headersMap.add(Map.entry(subDir, new ArrayList<>()));
                    sourcesMap.add(Map.entry(subDir, new ArrayList<>()));
                }
                headersMap.get(cur).getValue().add(getHeaderPath(c, "").substring(1));
                if (c.isEnum())
                    enumHeaders.add(getEnumHeaderPath(c, "").substring(1));
                sourcesMap.get(cur).getValue().add(getSourcePath(c, "").substring(1));
            });
            // These locals shadow the fields of the same name, which are read through this.
            List<String> utilHeaders = new ArrayList<>();
            // Generated files are split by name: a path containing ".h" is a header, and one
            // containing ".cpp" is a source.
            utilHeaders.addAll(this.generatedFiles.stream().filter((s) -> s.contains(".h")).toList());
            utilHeaders.addAll(this.utilHeaders);
            List<String> statsHeaders = new ArrayList<>();
            statsHeaders.addAll(this.statsHeaders);
            List<String> utilSources = new ArrayList<>();
            utilSources.addAll(this.generatedFiles.stream().filter((s) -> s.contains(".cpp")).toList());
            // Each copied file joins the group of its sub-directory, found by cutting off the file
            // name and removing the uavconfdetpojo or src tree prefix, so "src/geo/a.cpp" gives
            // "geo". A sub-directory not seen yet becomes a new group in that list.
            Map.of(copyHeaders, headersMap, copySources, sourcesMap).forEach((pathMap, list) -> {
                pathMap.values().forEach(path -> {
                    String subDir = path.substring(0, path.lastIndexOf("/"))
                            .replaceAll("((uavconfdetpojo)|(src))/?", "");
                    Optional<Map.Entry<String, List<String>>> entry = list.stream()
                            .filter(e -> e.getKey().equals(subDir))
                            .findFirst();
                    if (entry.isPresent()) entry.get().getValue().add(path);
                    else list.add(Map.entry(subDir, new ArrayList<>(List.of(path))));
                });
            });
            utilSources.addAll(this.utilSources);
            utilSources.addAll(this.otherSources);
            headersMap.add(Map.entry("util/", utilHeaders));
            sourcesMap.add(Map.entry("util/", utilSources));
            headersMap.add(Map.entry("stats/", statsHeaders));
            sourcesMap.add(Map.entry("stats/", Collections.emptyList()));
            headersMap.add(Map.entry("other/", copyHeaders.values().stream().toList()));
            sourcesMap.add(Map.entry("other/", copySources.values().stream().toList()));
            List<Map.Entry<String, String>> typeList = new ArrayList<>();
            for (int i = 0; i < headersMap.size(); i++) {
                Map.Entry<String, List<String>> headers = headersMap.get(i);
                Map.Entry<String, List<String>> sources = sourcesMap.get(i);
                // Set names come from the group key, upper-cased with slashes turned into
                // underscores: "" gives UAVCONFDETPOJO_HEADERS, and "util/" gives
                // UAVCONFDETPOJO_UTIL_HEADERS.
                String subDir = headers.getKey().isBlank() ? "_" : "_" + headers.getKey().toUpperCase().replace("/", "_");
                String typeName = "UAVCONFDETPOJO" + subDir;
                // typeList pairs each set name with its sub-directory; below it both lists the
                // sets in add_library and chooses the install destinations.
                typeList.add(Map.entry(typeName + "HEADERS", headers.getKey()));
                typeList.add(Map.entry(typeName + "SOURCES", sources.getKey()));
                writeSetCMakeSources(writer, typeName + "HEADERS", headers.getValue(), "    ");
                writeSetCMakeSources(writer, typeName + "SOURCES", sources.getValue(), "    ");
            }
            writeSetCMakeSources(writer, "UAVCONFDETPOJO_ENUM_HEADERS", enumHeaders, "    ");
            // Enum headers install under enums/.
            typeList.add(Map.entry("UAVCONFDETPOJO_ENUM_HEADERS", "enums/"));
            List<String> addDirectories = new ArrayList<>();
            addDirectories.add(".");
            addDirectories.addAll(mainDirectories);
            directories.forEach(d -> {
                addDirectories.add("uavconfdetpojo/" + d);
                addDirectories.add("src/" + d);
            });
            writeSetCMakeSources(writer, "UAVCONFDETPOJO_INCLUDE_DIRS", addDirectories, "    ");
            writer.write(
                    "add_library(${PROJECT_NAME} SHARED\n");
            // BufferedWriter.write throws a checked IOException, which a forEach lambda cannot
            // pass on, so failures inside these lambdas are dropped.
            typeList.forEach(e -> {
                try {
                    writer.write("    ${" + e.getKey() + "}\n");
                } catch (IOException ex) { }
            });
            writer.write(")\n\nset_target_properties(${PROJECT_NAME} PROPERTIES VERSION ${PROJECT_VERSION})\n\n");
            writer.write("""
                    target_include_directories(${PROJECT_NAME} PRIVATE
                        ${UAVCONFDETPOJO_INCLUDE_DIRS}
                    )
                    
                    if(DEFINED CPACK_ARCHITECTURE_PATH)
                      install(TARGETS ${PROJECT_NAME}
                          LIBRARY DESTINATION /usr/lib/${CPACK_ARCHITECTURE_PATH}
                      )
                      set(INCLUDE_DIR /usr/include/${CPACK_ARCHITECTURE_PATH})
                    else()
                      install(TARGETS ${PROJECT_NAME}
                          LIBRARY DESTINATION /usr/lib
                      )
                      set(INCLUDE_DIR /usr/include)
                    endif()
                    
                    """);
            // Only header sets are installed, each file going to ${INCLUDE_DIR}/${PROJECT_NAME}/
            // plus its group key; UAVCONFDETPOJO_UTIL_HEADERS goes to .../uavconfdetpojo/util/.
            typeList.forEach(e -> {
                try {
                    if (e.getKey().contains("HEADERS")) {
                        writer.write("foreach(_file IN LISTS " + e.getKey() + ")\n");
                        writer.write("    install(FILES ${_file} DESTINATION ${INCLUDE_DIR}/${PROJECT_NAME}/" + e.getValue() + ")\n");
                        writer.write("endforeach()\n");
                    }
                } catch (IOException ex) { }
            });
            // Each bundled library is added as a sub-directory only when its CMake condition
            // holds.
            libraries.forEach(l -> {
                try {
                    writer.write("\nif (" + l.getCondition() + ")\n");
                    writer.write("    add_subdirectory(" + l.getDirectory() + ")\n");
                    writer.write("endif()\n");
                } catch (IOException ex) { }
            });
            writer.write("""
                    
                    if(DEFINED CPACK_DEBIAN_PACKAGE_ARCHITECTURE)
                      set(CPACK_PACKAGE_FILE_NAME "uavconfdetpojo-${CPACK_DEBIAN_PACKAGE_ARCHITECTURE}-${PROJECT_VERSION}-Linux")
                    else()
                    set(CPACK_PACKAGE_FILE_NAME "uavconfdetpojo-${PROJECT_VERSION}-Linux")
                    endif()
                    
                    set(CPACK_PACKAGE_VENDOR \"examplevendor\")
                    set(CPACK_PACKAGE_CONTACT \"info@vendor.example\")
                    
                    set(CPACK_ARCHIVE_COMPONENT_INSTALL On)
                    set(CPACK_DEB_COMPONENT_INSTALL On)
                    
                    set(CPACK_PACKAGING_INSTALL_PREFIX "/usr")
                    
                    include(CPack)
                    
                    """);
            writer.close();
        } catch (IOException e) {
            System.out.println("Error writing CMakeLists " + e.getMessage());
        }
    }

    /**
     * Writes set(NAME ...) with one entry per line. Entries containing "$" are treated as already
     * resolved and written unchanged; otherwise a .cpp name gets a src/ prefix and any name
     * containing ".h" gets a uavconfdetpojo/ prefix, unless the prefix is already present. The
     * addTab text goes before each entry, and a write failure ends the block silently.
     */
    private void writeSetCMakeSources(BufferedWriter writer, String setName, List<String> files, String addTab) {
        try {
            writer.write("set(" + setName + "\n");
            for (String h: files) {
                if (!h.contains("$")) {
                    if (h.endsWith(".cpp")) {
                        if (!h.startsWith("src/"))
                            h = "src/" + h;
                    } else if (h.contains(".h")) {
                        if (!h.startsWith("uavconfdetpojo/"))
                            h = "uavconfdetpojo/" + h;
                    }
                }
                writer.write(addTab + h + "\n");
            }
            writer.write(")\n\n");
        } catch (IOException e) { }
    }

    /**
     * Emits a MsgUtils class with a static equal that compares two Msg pointers by their concrete
     * type. Two null pointers are equal, a single null is not, and differing types are not;
     * otherwise both pointers are cast to the class of their MsgType and compared with that
     * class's generated operator==. Each MsgType constant gets a case and its class header is
     * included, and the trailing return false covers any type value with no case.
     */
    public void generateCommonMethods(String dirPath) {
        ClassFile headerFile = ClassFile.newUtilHeader(getDir(dirPath, "uavconfdetpojo/"), "MsgUtils");
        ClassFile sourceFile = ClassFile.newUtilSource(getDir(dirPath, "src/"), "MsgUtils");
        headerFile.addInclude("<memory>");
        headerFile.addInclude("\"uavconfdetpojo/msg/msg.h\"");
        sourceFile.addInclude("\"uavconfdetpojo/util/" + toSnake("MsgUtils") + ".h\"");
        headerFile.addMethod(Map.entry("equal", "static bool equal(std::shared_ptr<Msg> a, std::shared_ptr<Msg> b);"));
        StringBuilder method = new StringBuilder();
        method
                .append("bool MsgUtils::equal(std::shared_ptr<Msg> a, std::shared_ptr<Msg> b)\n" +
        "{\n" +
        "if (a == nullptr || b == nullptr) return (a == nullptr && b == nullptr);\n" +
        "if (a->getType() != b->getType()) return false;\n" +
        "switch (a->getType()) {\n");
        Arrays.stream(MsgType.values()).forEach(t -> {
            String cname = t.getClazz().getSimpleName();
            sourceFile.addInclude(getInclude(t.getClazz()));
            method
                    .append("case " + getEnumName("MsgType") + "::" + t.name() + " : return " +
                            "(*std::static_pointer_cast<" + cname + ">(a))" +
                            "  ==  (*std::static_pointer_cast<" + cname + ">(b));\n");
        });
        method.append("}\n")
                .append("return false;\n}");
        sourceFile.addMethod(Map.entry("equal", method.toString()));
        headerFile.writeToFile();
        sourceFile.writeToFile();
        generatedFiles.add("uavconfdetpojo/util/" + getHeaderFileName("MsgUtils"));
        generatedFiles.add("src/util/" + getSourceFileName("MsgUtils"));
    }

    /**
     * Emits a Defaults class whose two static functions return, for a given protocol, the default
     * messages and the initial requests that the Java Defaults class lists. Each Proto constant
     * gets a case returning an initialiser list of the C++ expressions that getStringValue renders
     * for each message. A protocol with no messages yields an empty list, and a value outside the
     * cases falls through to the final return {}.
     */
    public void generateDefaults(String dirPath) {
        ClassFile headerFile = ClassFile.newHeader(getDir(dirPath, ""), Defaults.class);
        ClassFile sourceFile = ClassFile.newSource(getDir(dirPath, ""), Defaults.class);
        headerFile.addInclude("<vector>");
        headerFile.addInclude("<memory>");
        headerFile.addInclude("\"uavconfdetpojo/msg/msg.h\"");
        headerFile.addInclude("\"uavconfdetpojo/msg/proto.h\"");
        sourceFile.addInclude("\"uavconfdetpojo/msg/" + toSnake("Defaults") + ".h\"");
        headerFile.addMethod(Map.entry("getDefaultsMsg", "static std::vector<std::shared_ptr<Msg>> getDefaultsMsg(ProtoEnum proto);"));
        headerFile.addMethod(Map.entry("getInitRequests", "static std::vector<std::shared_ptr<Msg>> getInitRequests(ProtoEnum proto);"));
        StringBuilder defaultsMap = new StringBuilder();
        StringBuilder initsMap = new StringBuilder();
        defaultsMap.append(
                "std::vector<std::shared_ptr<Msg>> Defaults::getDefaultsMsg(ProtoEnum proto)\n" +
                "{\n" +
                "switch (proto) {\n");
        initsMap.append(
                "std::vector<std::shared_ptr<Msg>> Defaults::getInitRequests(ProtoEnum proto)\n" +
                "{\n" +
                "switch (proto) {\n");
        for (Proto p: Proto.values()) {
            defaultsMap.append("case ProtoEnum::" + p.name() + ": return {\n");
            // The first flag puts commas only between items, so three messages give a, b, c with
            // no trailing comma.
            boolean first = true;
            for (Msg m: Defaults.getDefaultsMsg(p)) {
                if (!first) defaultsMap.append(",\n");
                else first = false;
                defaultsMap.append(getStringValue(m, sourceFile));
            }
            defaultsMap.append("\n};\n");
            initsMap.append("case ProtoEnum::" + p.name() + ": return {\n");
            first = true;
            for (Msg m: Defaults.getInitRequests(p)) {
                if (!first) initsMap.append(",\n");
                else first = false;
                initsMap.append(getStringValue(m, sourceFile));
            }
            initsMap.append("\n};\n");
        }
        defaultsMap.append("}\n")
                .append("return {};\n}");
        initsMap.append("}\n")
                .append("return {};\n}");
        sourceFile.addMethod(Map.entry("getDefaultsMsg", defaultsMap.toString()));
        sourceFile.addMethod(Map.entry("getInitRequests", initsMap.toString()));
        headerFile.writeToFile();
        sourceFile.writeToFile();
        generatedFiles.add("uavconfdetpojo/msg/" + getHeaderFileName("Defaults"));
        generatedFiles.add("src/msg/" + getSourceFileName("Defaults"));
    }

    /**
     * Copies each listed file into the output, under src/ when the name ends in .cpp and under
     * uavconfdetpojo/ otherwise, keeping the relative path: "util/json.hpp" goes to
     * uavconfdetpojo/util/json.hpp.
     */
    public void getSources(String dirPath, List<String> sources) {
        for (String s: sources) {
            StringBuilder path = new StringBuilder();
            if (s.endsWith(".cpp")) path.append("src/");
            else path.append("uavconfdetpojo/");
            copyFile(s, getDir(dirPath, path.append(s).toString()));
        }
    }

    /**
     * Copies each library directory to the same relative path in the output, where
     * createCMakeLists adds it with add_subdirectory.
     */
    public void copyLibraries(String dirPath) {
        for (StaticData.Library library: libraries) {
            copyFile(library.getDirectory(), getDir(dirPath, library.getDirectory()));
        }
    }

    /**
     * Copies each map key, the source, to its value, a path relative to the output directory.
     */
    public void copySourcesByPath(String dirPath, Map<String, String> sources) {
        sources.forEach((src, dir) -> {
            copyFile(src, getDir(dirPath, dir));
        });
    }

    /**
     * Adds nlohmann to_json and from_json overloads for enums and for Msg; other classes rely on
     * the intrusive macro from parseFields. The enum overloads cover both the value and the
     * std::shared_ptr forms and are skipped when headerFile.isEnum() is true.
     */
    private void addJsonMethods(Class clazz, ClassFile headerFile, ClassFile sourceFile, String dirPath) {
        String className = clazz.getSimpleName();
        if (clazz.isEnum()) {
            String enumName = getEnumName(clazz.getSimpleName());
            if (!headerFile.isEnum()) {
                headerFile.addInclude("\"uavconfdetpojo/util/json.hpp\"");
                headerFile.addEndStaticData(
                        "\n" +
                        "namespace nlohmann {\n" +
                        "\n" +
                        "void to_json(nlohmann::json& j, const " + className + "& obj);\n" +
                        "\n" +
                        "void to_json(nlohmann::json& j, const std::shared_ptr<" + className + ">& obj);\n" +
                        "\n" +
                        "void from_json(const nlohmann::json& j, " + className + "& obj);\n" +
                        "\n" +
                        "void from_json(const nlohmann::json& j, std::shared_ptr<" + className + ">& obj);\n" +
                        "\n" +
                        "}");
                // An enum is written as getValue(), and a null pointer is written as JSON null.
                // Reading a plain value uses enum_cast(...).value(), which throws
                // std::bad_optional_access for an unknown name, while reading into a shared
                // pointer yields nullptr for one.
                sourceFile.addEndStaticData(
                        "namespace nlohmann {\n" +
                        "\n" +
                        "void to_json(nlohmann::json& j, const " + className + "& obj) {\n" +
                        "j = json(obj.getValue());\n" +
                        "}\n" +
                        "\n" +
                        "void to_json(nlohmann::json& j, const std::shared_ptr<" + className + ">& obj) {\n" +
                        "j = (obj == nullptr) ? json() : json(obj->getValue());\n" +
                        "}\n" +
                        "\n" +
                        "void from_json(const nlohmann::json& j, " + className + "& obj) {\n" +
                        "obj = " + className + "{magic_enum::enum_cast<" + enumName +  ">(j.get<std::string>()).value()};\n" +
                        "}\n" +
                        "\n" +
                        "void from_json(const nlohmann::json& j, std::shared_ptr<" + className + ">& obj) {\n" +
                        "auto opt = " + className + "::getEnumValue(j.get<std::string>());\n" +
                        "std::shared_ptr<" + className + "> ptr = (opt.has_value() ? std::make_shared<" + className + ">(" + className + "(opt.value())) : nullptr);\n" +
                        "obj.swap(ptr);\n" +
                        "}\n" +
                        "\n" +
                        "}");
            }
        } else if (clazz == Msg.class) {
            // Msg gets polymorphic conversion through std::shared_ptr<Msg>. to_json writes null
            // for a null pointer and otherwise dispatches on getType to the concrete class.
            // from_json first reads the JSON as a plain Msg, whose macro carries only type; any
            // failure there sets the pointer to nullptr, and a type with no case leaves the
            // pointer as passed in.
            headerFile.addEndStaticData(
                    "\n" +
                    "namespace nlohmann {\n" +
                    "\n" +
                    "void to_json(nlohmann::json& j, const std::shared_ptr<Msg>& obj);\n" +
                    "\n" +
                    "void from_json(const nlohmann::json& j, std::shared_ptr<Msg>& obj);\n" +
                    "\n" +
                    "}");
            StringBuilder to = new StringBuilder();
            StringBuilder from = new StringBuilder();
            to.append("void to_json(nlohmann::json& j, const std::shared_ptr<Msg>& obj) {\n" +
                    "if (obj == nullptr) {\n" +
                    "j = json();\n" +
                    "return;\n" +
                    "}\n" +
                    "switch (obj->getType()) {\n");
            from.append("void from_json(const nlohmann::json& j, std::shared_ptr<Msg>& obj) {\n" +
                    "MsgTypeEnum type;\n" +
                    "try {\n" +
                    "Msg msg = j.get<Msg>();\n" +
                    "type = msg.getType();\n" +
                    "} catch (...) {\n" +
                    "obj = nullptr;\n" +
                    "return;\n" +
                    "}\n" +
                    "switch (type) {");
            // There is one case per MsgType constant, and each includes its class header so the
            // casts compile.
            Arrays.stream(MsgType.values()).forEach(t -> {
                Class c = t.getClazz();
                String cname = c.getSimpleName();
                sourceFile.addInclude(getInclude(c));
                String caseName = "case " + getEnumName("MsgType") + "::" + t.name() + " :";
                to.append(caseName +
                        "\nj = json(std::static_pointer_cast<" + cname + ">(obj));\nbreak;\n");
                from.append(caseName + " {\n" +
                        "std::shared_ptr<Msg> res = std::static_pointer_cast<Msg>(j.get<std::shared_ptr<" + cname + ">>());\n" +
                        "obj.swap(res);\n" +
                        "break;\n" +
                        "}\n");
            });
            to.append("}\n}");
            from.append("\n}\n}");
            sourceFile.addEndStaticData(
                    "namespace nlohmann {\n" +
                    "\n" +
                    to.toString() + "\n" +
                    "\n" +
                    from.toString() + "\n" +
                    "\n" +
                    "}");
        }
    }

    /**
     * Writes a gtest source with one round-trip test per example. Each message, after fillNulls,
     * is serialised with Gson, embedded as a C++ raw string, parsed into std::shared_ptr<Msg> and
     * serialised again, and the two JSON dumps are compared after clear_null. Examples are sorted
     * by class name on a copy, so the caller's list is untouched and the test order is stable.
     */
    public void generateJsonParseTests(List<Msg> example, String dir) {
        // With HTML escaping disabled, Gson writes characters such as <, > and & literally, so the
        // embedded JSON stays as written.
        Gson gson = new GsonBuilder().disableHtmlEscaping().setLenient().create();
        new File(dir + "/test/").mkdir();
        ClassFile test = ClassFile.newTestSource(dir, "json-parse-test");
        test.addInclude("<gtest/gtest.h>");
        test.addInclude("\"uavconfdetpojo/util/json.hpp\"");
        test.addInclude("\"uavconfdetpojo/msg/msg.h\"");
        List<Msg> examples = new ArrayList<>(example);
        examples.sort((Msg a, Msg b) -> a.getClass().getSimpleName().compareTo(b.getClass().getSimpleName()));
        examples.forEach(e -> {
            Msg m = (Msg) fillNulls(e);
            String name = m.getClass().getSimpleName();
            String json = gson.toJson(m);
            test.addMethod(Map.entry(m.getClass().getSimpleName(),
                    "TEST(JsonParseTests, " + name + "ParseTest) {\n" +
                            "std::string msgStr = R\"(" + json + ")\";\n" +
                            "std::shared_ptr<Msg> msg = nlohmann::json::parse(msgStr).get<std::shared_ptr<Msg>>();\n" +
                            "EXPECT_EQ(clear_null(nlohmann::json(msg)).dump(), clear_null(nlohmann::json::parse(msgStr)).dump());\n" +
                            "}"));
        });
        test.writeToFile();
        String fullPath = test.getFullfPath();
        // Only the file name is recorded, since generateTests lists sources relative to the test
        // directory.
        generatedTests.add(fullPath.substring(fullPath.lastIndexOf("/") + 1));
    }

}
