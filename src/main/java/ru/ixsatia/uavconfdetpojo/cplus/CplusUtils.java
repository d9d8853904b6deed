/*
 * Builds the output layout and C++ text for a generator that turns Java model classes into C++
 * headers and sources. Paths come from getDir, getSubDir and toSnake: hyphenated lower-case file
 * names, headers under uavconfdetpojo, sources under src, and enums in flat enums folders. It also
 * emits include lines, equality checks for fields and initializer expressions for default values.
 * The equality and value emitters record the includes they need on the ClassFile passed in. It
 * reads mainDirectories, libraries and enumNames from StaticData.
 */
package ru.ixsatia.uavconfdetpojo.cplus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class CplusUtils extends StaticData {

    protected void createMainDirectories(String targetPath){
        // addDirectory skips paths that already exist, so calling this again on the same
        // targetPath creates nothing new.
        mainDirectories.forEach((dir) -> addDirectory(getDir(targetPath, dir)));
        libraries.forEach(lib -> addDirectory(getDir(targetPath, lib.getDirectory())));
    }

    protected File openNewFile(String strPath){
        File modelFile = new File(strPath);
        try {
            // createNewFile returns false when the file already exists; deleting and recreating it
            // hands the caller an empty file instead of the old contents.
            if (!modelFile.createNewFile()){
                modelFile.delete();
                modelFile.createNewFile();
            }
        } catch (IOException ignore) {}
        return modelFile;
    }

    protected String getHeadersDir(String targetPath){
        return getDir(targetPath, "uavconfdetpojo");
    }

    protected String getSourcesDir(String targetPath){
        return getDir(targetPath, "src");
    }

    protected String getEnumHeadersDir(String targetPath){
        return getDir(targetPath, "uavconfdetpojo/enums");
    }

    protected String getEnumSourcesDir(String targetPath){
        return getDir(targetPath, "src/enums");
    }

    protected String getDir(String targetPath, String targetDir){
        // Adds exactly one separator unless targetPath already ends with a slash, so "out" and
        // "out/" both give "out/src".
        return targetPath + (targetPath.endsWith("/") ? "" : "/") + targetDir;
    }

    /**
     * The class must be under ru.ixsatia.uavconfdetpojo. The result keeps the trailing dot as a
     * slash: ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg gives "msg/", and a class in the root
     * package gives "". The path builders below rely on that trailing slash and append the file
     * name directly.
     */
    protected String getSubDir(Class clazz){
        int idxPackage = "ru.ixsatia.uavconfdetpojo.".length();
        // idxClass is where the simple name starts in the full name: for
        // ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg it is 43 - 13 = 30, and idxPackage is 26, so
        // the substring is "msg.".
        int idxClass = clazz.getName().length() - clazz.getSimpleName().length();
        return clazz.getName().substring(idxPackage, idxClass).replace('.', '/');
    }

    protected void addDirectory(String strDir) {
        File dir = new File(strDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    protected void addSubdirs(Class clazz, String targetPath){
        // getSubDir is empty for root-package classes, which makes these paths end in a bare
        // slash, such as "out/uavconfdetpojo/".
        addDirectory(getHeadersDir(targetPath) + "/" + getSubDir(clazz));
        addDirectory(getSourcesDir(targetPath) + "/" + getSubDir(clazz));
    }

    // Перевод имени из CamelCase в нижний регистр с разделением слов дефисом
    protected String toSnake(String name) {
        if (name==null || name.isBlank())
            return name;
        StringBuilder sb = new StringBuilder();
        String s;
        for (int i = 0; i < name.length(); i++) {
            s = name.substring(i, i+1);
            // Each upper-case letter after the first gets a hyphen, so runs of capitals split
            // letter by letter: "ScanResultMsg" gives "scan-result-msg", "FPVType" gives
            // "f-p-v-type". Digits never start a new word.
            if (i!=0 && s.matches("[A-Z]+"))
                sb.append("-");
            sb.append(s.toLowerCase());
        }
        return sb.toString();
    }

    protected String getHeaderFileName(String className){
        return toSnake(className) + ".h";
    }

    protected String getSourceFileName(String className){
        return toSnake(className) + ".cpp";
    }

    protected String getEnumHeaderFileName(String className){
        // "SigType" gives "sig-type-enum.h"; the suffix keeps enum files apart from class files of
        // the same name.
        return toSnake(className) + "-enum.h";
    }

    protected String getEnumSourceFileName(String className){
        return toSnake(className) + "-enum.cpp";
    }

    protected String getHeaderPath(Class clazz, String targetPath){
        // For ScanResultMsg and "out" this gives "out/uavconfdetpojo/msg/scan-result-msg.h". No
        // separator goes before the file name because getSubDir already ends in one.
        return getHeadersDir(targetPath) + "/" + getSubDir(clazz) + getHeaderFileName(clazz.getSimpleName());
    }

    protected String getSourcePath(Class clazz, String targetPath){
        return getSourcesDir(targetPath) + "/" + getSubDir(clazz) + getSourceFileName(clazz.getSimpleName());
    }

    protected String getEnumHeaderPath(Class clazz, String targetPath){
        // Enum paths ignore the subpackage, so every enum goes flat into uavconfdetpojo/enums or
        // src/enums, for example "out/uavconfdetpojo/enums/sig-type-enum.h".
        return getEnumHeadersDir(targetPath) + "/" + getEnumHeaderFileName(clazz.getSimpleName());
    }

    protected String getEnumSourcePath(Class clazz, String targetPath){
        return getEnumSourcesDir(targetPath) + "/" + getEnumSourceFileName(clazz.getSimpleName());
    }

    /**
     * The name is snake-cased twice. That does nothing extra, because the output has no capitals
     * left. For ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg this gives
     * "uavconfdetpojo/msg/scan-result-msg.h", quoted.
     */
    protected String getInclude(Class clazz){
        String className = clazz.getSimpleName();
        // Removing "ru.ixsatia." leaves a path relative to targetPath, which matches
        // getHeadersDir's "uavconfdetpojo" folder.
        return "\""+clazz.getPackageName().replace("ru.ixsatia.", "").replace(".", "/") +
                "/" + getHeaderFileName(toSnake(className)) + "\"";
    }

    // Удаляет начало строки вплоть до конца первого вхождения template
    protected String deleteFromStart(String input, String template){
        // A template that does not occur, or a blank input, returns the input unchanged.
        if (!input.contains(template) || input.isBlank())
            return input;
        int i = input.indexOf(template), j = 0;
        // The first occurrence is known to match, so the loop always stops at indexOf + template
        // length: ("a::b::c", "::") gives "b::c". An empty template leaves the input whole.
        while (j < template.length() && i < input.length()) {
            if (input.charAt(i++) != template.charAt(j++))
                break;
        }
        return input.substring(i);
    }

    protected String deleteFromEnd(String input, String template){
        if (!input.contains(template) || input.isBlank())
            return input;
        int i = input.lastIndexOf(template);
        // Cuts at the last occurrence and drops it with everything after it: ("a::b::c", "::")
        // gives "a::b".
        return input.substring(0, i);
    }

    protected String getEnumName(String className) {return className + "Enum";}

    protected String getBuilderName(String className) {return className + "Builder";}

    /**
     * "Freqs" gives "m_freqs"; only the first character is lowered, and an empty name makes
     * charAt(0) throw.
     */
    protected String getBuilderField(String fieldName) {return "m_"+fieldName.toLowerCase().charAt(0) + fieldName.substring(1);}

    /**
     * ("rssi", "get") gives "getRssi"; getStringValue passes "is" only for primitive boolean
     * fields.
     */
    protected String getFieldMethod(String fieldName, String getOrIs) {return getOrIs+fieldName.toUpperCase().charAt(0) + fieldName.substring(1);}

    protected String getEqualsCheck(ClassFile.CppField field, ClassFile currentClazz){
        String v1 = "this->"+field.getName(), v2 = "other."+field.getName(), type = field.getType();
        StringBuilder sb = new StringBuilder();
        // These alternatives are the types compared with a plain !=: listed scalars, std::string,
        // any name ending in Enum, JSON values, and every name in enumNames.
        sb.append("(bool)|(int)|(std::string)|(float)|(double)|(long)|(.*(Enum))|(nlohmann::json)");
        enumNames.forEach((enumName) -> sb.append("|("+enumName+")"));
        // sb.toString() runs before this append, so the std::optional alternative wraps the list
        // as it stood. The regex therefore accepts one level of std::optional around a listed
        // type.
        String neededType = sb.append("|((std::optional<)("+sb.toString()+")(>))").toString();
        if (type.matches(neededType)) {
            return "if ("+v1+" != "+v2+") return false;\n";
        }
        else if (type.startsWith("std::shared_ptr")) {
            // Pointers are compared by null-ness and then by pointee, like vector and map elements.
            return "if (" + v1 + " == nullptr ^ " + v2 + " == nullptr) return false;\n" +
                    "if (" + v1 + " != nullptr && " + v2 + " != nullptr && *" +
                    v1 + " != *" + v2 + ") return false;\n";
        }
        // The buffer is reused for container code; neededType already holds the regex as its own
        // string.
        sb.delete(0, sb.length());
        if (type.matches("((std::vector)|(std::map)).*")) {
            // Sizes are checked first so the containment checks that follow can rely on equal
            // lengths.
            sb.append("if (" + v1 + ".size() != " + v2 + ".size()) return false;\n");
            if (type.startsWith("std::vector")){
                currentClazz.addInclude("<set>");
                // substring(12, ...) strips "std::vector<" and the final ">", so
                // "std::vector<int>" yields the element type "int". Copying into std::set ignores
                // order and duplicates: after the size check, {1,1,2} equals {1,2,2}.
                sb.append("{\n" +
                        "std::set<" + type.substring(12, type.length() - 1) + "> s1, s2;\n" +
                        "s1.insert(" + v1 + ".begin(), " + v1 + ".end());\n" +
                        "s2.insert(" + v2 + ".begin(), " + v2 + ".end());\n");
                if (type.matches("(std::vector<("+neededType+")>)")){
                    sb.append("if (s1 != s2) return false;\n}\n");
                }
                else if (type.startsWith("std::vector<std::shared_ptr<")){
                    // A set of shared_ptr is ordered by address, so each pointee of s1 is searched
                    // among the pointees of s2 with !=, then the other way round.
                    sb.append("    for (auto p1{s1.begin()}; p1!=s1.end(); ++p1) {\n" +
                                    "        bool found = false;\n" +
                                    "        for (auto p2{s2.begin()}; p2!=s2.end() && !found; ++p2) found = !(*p1->get() != *p2->get());\n" +
                                    "        if (!found) return false;\n" +
                                    "    }\n" +
                                    "    for (auto p2{s2.begin()}; p2!=s2.end(); ++p2) {\n" +
                                    "        bool found = false;\n" +
                                    "        for (auto p1{s1.begin()}; p1!=s1.end() && !found; ++p1) found = !(*p2->get() != *p1->get());\n" +
                                    "        if (!found) return false;\n" +
                                    "    }\n" +
                            "}\n");
                }
                else{
                    // Vectors of other element types are reported on stderr and get no check at
                    // all.
                    System.err.println("Unrecogized type: " + type + " (CPlusUtils.getEqualsCheck)");
                    return "";
                }
            }
            else{
                // Maps have unique keys, so with equal sizes, finding every key of this side in
                // the other proves both key sets are the same.
                sb.append("for (auto p1{" + v1 + ".cbegin()}; p1 != " + v1 + ".cend(); ++p1) {\n");
                sb.append("if (" + v2 + ".count(p1->first) == 0) return false;\n");
                // The value type after ", " must match neededType, for example "std::map<int,
                // std::string>".
                if (type.matches("(std::map<).*, ("+neededType+")>")){
                    sb.append("if (p1->second != " + v2 + ".at(p1->first)) return false;\n");
                }
                else if (type.matches("(std::map<).*, (std::shared_ptr<).*(>)")){
                    // Shared-pointer values are dereferenced on both sides and compared by
                    // pointee.
                    sb.append("if (*p1->second.get() != *" + v2 + ".at(p1->first).get()) return false;\n");
                }
                else{
                    System.err.println("Unrecogized type: " + type + " (CPlusUtils.getEqualsCheck)");
                    return "";
                }
                sb.append("}\n");
            }
            return sb.toString();
        }
        // Types that are neither listed, pointers, vectors nor maps produce no check, only a
        // message.
        System.err.println("Unrecogized type: " + type + " (CPlusUtils.getEqualsCheck)");
        return "";
    }

    protected String getStringValue(Object res, ClassFile currentClazz){
        // res must be non-null, since getClass is called on it; the recursive calls below skip
        // null field values.
        Class clazz = res.getClass();
        if (clazz == String.class){
            return "\""+res+"\"";
        }
        else if (clazz.isPrimitive() || clazz.getPackageName().equals("java.lang")){
            // Boxed java.lang values use toString, so Boolean true gives "true" and Integer 5
            // gives "5".
            return res.toString();
        }
        if (clazz.isEnum()){
            try{
                Method m = clazz.getMethod("name");
                // A Java enum constant X of type SigType becomes "SigTypeEnum::X", matching
                // getEnumName.
                return getEnumName(clazz.getSimpleName()) + "::" + m.invoke(res);
            }
            catch (Exception ex){
                System.err.println("Exception getting enum name " + ex.getMessage());
            }
        }
        // Lists become brace lists with one recursively rendered element per line; an empty list
        // gives "{\n\n}".
        if (res instanceof List){
            StringBuilder sb = new StringBuilder();
            ((List) res).forEach(r -> {
                if (!sb.isEmpty()) sb.append(",\n");
                sb.append(getStringValue(r, currentClazz));
            });
            return "{\n"+sb.toString()+"\n}";
        }
        if (res instanceof Map){
            StringBuilder sb = new StringBuilder();
            ((Map) res).forEach((k, v) -> {
                if (!sb.isEmpty()) sb.append(",\n");
                // Each map entry becomes a nested "{key, value}", so Map.of(1, "a") gives "{{\n1,
                // \"a\"\n}}".
                sb.append("{\n" + getStringValue(k, currentClazz) + ", " + getStringValue(v, currentClazz) + "\n}");
            });
            return "{"+sb.toString()+"}";
        }

        String PACK_ROOT_NAME = "ru.ixsatia.uavconfdetpojo.";
        // Only types whose package contains "ru.ixsatia.uavconfdetpojo" are rendered as objects;
        // any other type logs and yields "".
        if (!clazz.getPackageName().contains(PACK_ROOT_NAME.substring(0, PACK_ROOT_NAME.length()-1))){
            System.err.println("Failed getting defaults field for " + clazz.getName());
            return "";
        }
        // Adds the value type's header to the class being generated so the emitted make_shared
        // expression can compile against it.
        currentClazz.addInclude(getInclude(clazz));

        StringBuilder sb = new StringBuilder();
        // The result has the form std::make_shared<T>(TBuilder()\n.field(value)...\n.build()), one
        // setter call per non-null field.
        sb.append("std::make_shared<" + clazz.getSimpleName() + ">(");
        sb.append(clazz.getSimpleName() + "Builder()");
        // getDeclaredFields gives only fields declared on this class, so inherited fields are not
        // rendered.
        for(Field field : clazz.getDeclaredFields()){
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Class fieldClass = field.getType();
            Object fieldValue = null;
            try {
                // The getter must be declared on the same class, with an "is" prefix only for
                // primitive boolean. A missing getter is logged and its field left out.
                Method m = clazz.getDeclaredMethod(getFieldMethod(field.getName(), fieldClass == boolean.class ? "is" : "get"));
                if (m != null) {
                    fieldValue = m.invoke(res);
                }
            }
            catch (Exception ex){
                System.err.println("Error invoking method on " + clazz.getSimpleName() + " to get " + field.getName());
            }
            // Null values get no builder call.
            if (fieldValue != null){
                sb.append("\n."+field.getName()+"(");
                sb.append(getStringValue(fieldValue, currentClazz));
                sb.append(")");
            }
        }
        sb.append("\n.build())");
        return sb.toString();
    }

    // Метод копирования файла из resource
    protected void copyFile(String path, String newFile){
        // The path is resolved through the class loader; a missing resource is reported on stdout
        // and nothing is copied.
        URL url = getClass().getClassLoader().getResource(path);
        if (url == null)
		{
			System.out.println("File not found: " + path);
			return;
		}
        try {
            // new File(URI) accepts only file: URIs, so a resource inside a jar raises
            // IllegalArgumentException, which is caught and printed here.
            copyFile(new File(url.toURI()), newFile);
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    protected void copyFile(File source, String destination) throws IOException {
        if (source.isDirectory()){
            File newDir = new File(destination);
            // An existing destination directory is emptied but kept; a plain file at that path is
            // deleted and replaced by a new directory.
            if (newDir.exists() && newDir.isDirectory()){
                Path pth = newDir.toPath();
                try (Stream<Path> walk = Files.walk(pth)) {
                    // Reverse order visits children before their parents, so each directory is
                    // already empty when it is deleted. The root is filtered out, and single
                    // failures are ignored.
                    walk.sorted(Comparator.reverseOrder())
                            .filter(p -> !p.equals(pth))
                            .forEach(p -> {
                                try {
                                    Files.delete(p);
                                } catch (IOException ignore) {}
                            });
                }
            }
            else{
                if (newDir.exists())
                    newDir.delete();
                newDir.mkdirs();
            }
            File[] files = source.listFiles();
            for (File f : files){
                // Recurses for each entry, so nested directories are copied with the same replace
                // rules.
                copyFile(f, newDir.toPath().resolve(f.getName()).toString());
            }
            return;
        }
        // openNewFile gives an empty destination, and REPLACE_EXISTING lets the copy overwrite it.
        File newFile = openNewFile(destination);
        Files.copy(source.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
