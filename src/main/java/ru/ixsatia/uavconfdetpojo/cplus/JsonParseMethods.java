/*
 * Generates the C++ text of a static parseJson factory for one reflected class. The declaration
 * goes into the header ClassFile and the body into the source ClassFile, and each file also
 * collects the includes that the code needs. getByFields walks the header's fields, getField wraps
 * each one in a key-presence check, and getValueFromType chooses the code from the field's C++
 * type name. getMapField calls getValueFromType again for the map's value type. Each generator
 * receives the JSON key expression, the Json container variable and a callback that turns the
 * parsed value into the final statement.
 */
package ru.ixsatia.uavconfdetpojo.cplus;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ru.ixsatia.uavconfdetpojo.msg.Msg;

public class JsonParseMethods implements EnumMethods {
    Class clazz;
    ClassFile header;
    ClassFile source;
    /**
     * getValueFromType needs an exact match against this list, so any other spelling of these
     * types falls through to the later branches.
     */
    static final List<String> primitiveTypes = List.of("bool", "std::string", "int", "double", "float", "long");

    JsonParseMethods(Class clazz, ClassFile header, ClassFile source){
        this.clazz = clazz;
        this.header = header;
        this.source = source;
    }


    /**
     * When the header is inherited, the declared return type is the superclass, so a subclass
     * factory has the same return type as its parent's. The body still creates the concrete class
     * and casts the result up at the end.
     */
    @Override
    public void getByFields(){
        header.addInclude("<memory>");
        String parseSuperTypeName = clazz.getSimpleName();
        if (header.isInherited())
            parseSuperTypeName = clazz.getSuperclass().getSimpleName();
        header.addMethod(Map.entry("parseJson", "static std::shared_ptr<"+parseSuperTypeName+"> parseJson(std::string json);"));

        List<Map.Entry<String, ClassFile.FieldHolder>> fields = header.getFields();
        StringBuilder method = new StringBuilder();
        method.append("std::shared_ptr<"+parseSuperTypeName+"> "+clazz.getSimpleName()+"::parseJson(std::string json)\n{\n");
        method.append("std::shared_ptr<"+clazz.getSimpleName()+"> res = std::make_shared<"+clazz.getSimpleName()+">("+clazz.getSimpleName()+"(");
        // An enum class is constructed from its enum type initialised with {0}; other classes use
        // their no-argument constructor.
        if (clazz.isEnum()){
            method.append(getEnumName(clazz.getSimpleName())+"{0}");
        }
        method.append("));\n");

        // The JSON preamble and its includes are emitted only when there are fields to read. Text
        // that is not a JSON object makes the generated factory return nullptr before any field is
        // set.
        if (!fields.isEmpty()) {
            method.append("""
                    using namespace json11;
                    std::optional<Json> jsonObj = Utils::getObject(json);
                    if (!jsonObj.has_value()) return nullptr;
                    std::map<std::string, Json> jsonData = jsonObj.value().object_items();
                    """);
            header.addInclude("\"uavconfdetpojo/json11/json11.hpp\"");
            header.addInclude("\"uavconfdetpojo/util/utils.h\"");
        }
        // Fields whose names contain initVals or start with length{ are never read from JSON.
        for (var field: fields){
            if (field.getValue().getName().contains("initVals")) continue;
            if (field.getValue().getName().startsWith("length{")) continue;
            var fieldString = getField(field.getKey(), field.getValue().getName());
            method.append(fieldString);
        }

        // Msg never returns its own object, because its type block returns the subclass parser's
        // result. The trailing nullptr is reached only when the type is missing or not recognised.
        if (clazz == Msg.class){
            method.append("return nullptr;\n");
        }
        else method.append("return std::dynamic_pointer_cast<"+parseSuperTypeName+">(res);\n");
        method.append("}");
        source.addMethod(Map.entry("parseJson", method.toString()));
    }

    /**
     * A key absent from the JSON leaves the field at its constructed value. By default the parsed
     * value goes to res's setter, whose name comes from getFieldMethod.
     */
    private String getField(String fieldTypeName, String fieldName){
        StringBuilder field = new StringBuilder();
        field.append("if (jsonData.count(\""+fieldName+"\") != 0){\n");

        Function<String, String> valueSetter = (String method) -> "res->"+getFieldMethod(fieldName,"set")+"("+method+");\n";
        // Msg's type value is not stored. MsgType::getParseFunc picks a subclass parser, and the
        // generated code runs it on the whole JSON text and returns its result at once.
        if (clazz == Msg.class && "type".equals(fieldName)){
            valueSetter = (String method) -> {
                return "{\n" +
                        "std::function<std::shared_ptr<Msg>(std::string)> parseFunc = MsgType::getParseFunc("+method+");\n" +
                        "return parseFunc(json);\n" +
                        "}\n";
            };
        }

        field.append(getValueFromType(fieldTypeName,fieldName,
                "\""+fieldName+"\"",
                "jsonData",
                valueSetter));

        field.append("}\n\n");
        return field.toString();
    }

    /**
     * vectorParameter is the key expression, either a quoted field name or key inside a map loop,
     * and vectorName is the container it is read from. The exact primitive match is tested before
     * the suffix and prefix checks.
     */
    private String getValueFromType(String fieldTypeName, String fieldName,
                                    String vectorParameter, String vectorName,
                                    Function<String, String> func){
        if (primitiveTypes.contains(fieldTypeName)){
            return getPrimiveField(fieldTypeName, fieldName,
                    vectorParameter, vectorName,
                    func);
        }
        else if (fieldTypeName.endsWith("Enum")){
            return getEnumField(fieldTypeName, fieldName,
                    vectorParameter, vectorName,
                    func);
        }
        else if (fieldTypeName.startsWith("std::vector<")){
            return getVectorField(fieldTypeName, fieldName,
                    vectorParameter, vectorName,
                    func);
        }
        else if (fieldTypeName.startsWith("std::map<")){
            return getMapField(fieldTypeName, fieldName,
                    vectorParameter, vectorName,
                    func);
        }
        else if (fieldTypeName.startsWith("std::shared_ptr<")){
            return getPtrField(fieldTypeName, fieldName,
                    vectorParameter, vectorName,
                    func);
        }
        else if (fieldTypeName.startsWith("std::any")){
            return func.apply(vectorName+".at("+vectorParameter+")");
        }
        else {
            System.out.println("unimplemented jsonData "+fieldTypeName);
            return "";
        }
    }

    /**
     * float and long share getDoubleField and are cast with static_cast afterwards. For example, a
     * float field speed gives auto speed = Utils::getDoubleField("speed", jsonData); and the
     * setter receives static_cast<float>(speed.value()) only if the optional has a value.
     */
    private String getPrimiveField(String fieldTypeName, String fieldName,
                                   String vectorParameter, String vectorName,
                                   Function<String, String> func){
        StringBuilder field = new StringBuilder();
        field.append("auto "+fieldName+" = ");
        String parse = switch (fieldTypeName){
            case "std::string" -> "Utils::getStringField";
            case "int" -> "Utils::getIntField";
            case "bool" -> "Utils::getBoolField";
            default -> "Utils::getDoubleField";
        };
        field.append(parse+"("+vectorParameter+", "+vectorName+");\n");
        field.append("if ("+fieldName+".has_value()) ");
        String fieldNameValue = fieldName+".value()";
        if (fieldTypeName.equals("float") || fieldTypeName.equals("long"))
            fieldNameValue = "static_cast<"+fieldTypeName+">("+fieldNameValue+")";
        field.append(func.apply(fieldNameValue));
        return field.toString();
    }

    /**
     * The enum class name is the type name with Enum removed, e.g. ProtoEnum gives Proto. Its
     * getEnumValue maps the JSON string, and an unknown string leaves the field unset. No include
     * is added when the enum belongs to the class being generated, and Proto and MsgType headers
     * sit under msg/.
     */
    private String getEnumField(String fieldTypeName, String fieldName,
                                String vectorParameter, String vectorName,
                                Function<String, String> func){
        StringBuilder field = new StringBuilder();
        String className = fieldTypeName.replace("Enum", "");
        String includePrefix = "uavconfdetpojo/";
        if (className.contains("Proto") || className.contains("MsgType")){
            includePrefix = "uavconfdetpojo/msg/";
        }
        if (!header.getClassName().equals(className))
            source.addInclude("\""+includePrefix+ toSnake(className)+".h\"");
        field.append("std::optional<std::string> estr = Utils::getStringField("+vectorParameter+", "+vectorName+");\n");
        field.append("if (estr.has_value()) {\n");
        field.append("std::optional<"+fieldTypeName+"> "+fieldName+" = "+className+"::getEnumValue(estr.value());\n");
        field.append("if ("+fieldName+".has_value()) ");
        field.append(func.apply(fieldName+".value()"));
        field.append("}\n");
        return field.toString();
    }

    /**
     * int and float vectors are read whole by Utils helpers. Otherwise the vector starts empty and
     * is filled only from a JSON array. Object elements go through the element class's parseJson
     * and are downcast, and enum strings go through getEnumValue, which drops unknown values. Any
     * other element type prints a notice and leaves the vector empty.
     */
    private String getVectorField(String fieldTypeName, String fieldName,
                                  String vectorParameter, String vectorName,
                                  Function<String, String> func){
        StringBuilder field = new StringBuilder();
        String vectorTypeName = deleteFromEnd(deleteFromStart(fieldTypeName, "std::vector<"), ">");

        field.append(fieldTypeName+" "+fieldName);
        switch (vectorTypeName) {
            case "int" -> field.append(" = Utils::getIntVec(" + vectorParameter + ", " + vectorName + ");\n");
            case "float" -> field.append(" = Utils::getFloatVec(" + vectorParameter + ", " + vectorName + ");\n");
            default -> {
                field.append(";\n");
                field.append("if (" + vectorName + ".at(" + vectorParameter + ").is_array()){\n");
                field.append("std::vector<Json> values = (" + vectorName + ".at(" + vectorParameter + ")).array_items();\n");
                field.append("for (const auto &v : values){\n");
                if (vectorTypeName.startsWith("std::shared_ptr<")) {
                    field.append("if (v.is_object()){\n");
                    String className = vectorTypeName.substring((new String("std::shared_ptr<")).length(),
                            vectorTypeName.length() - 1);
                    field.append(fieldName + ".push_back(std::dynamic_pointer_cast<" + className + ">(" +
                            className + "::parseJson(v.dump())" +
                            "));\n");
                    field.append("}\n}\n}\n");
                } else if (vectorTypeName.endsWith("Enum")) {
                    field.append(";\n");
                    field.append("if (v.is_string()){\n");
                    String className = deleteFromEnd(vectorTypeName, "Enum");
                    field.append("std::optional<" + vectorTypeName + "> opt = " + className + "::getEnumValue(v.string_value());\n");
                    field.append("if (opt.has_value()) " + fieldName + ".push_back(opt.value());\n}\n");
                    String includePrefix = "uavconfdetpojo/";
                    if (className.contains("Proto") || className.contains("MsgType")){
                        includePrefix = "uavconfdetpojo/msg/";
                    }
                    source.addInclude("\"" + includePrefix + toSnake(className) + ".h\"");
                    field.append("}\n}\n");
                }
                else {
                    System.out.println("unimplemented vector of " + vectorTypeName);
                    field.append("}\n}\n");
                }
            }
        }
        // In the non-helper branch the setter runs even when the value is not an array, so the
        // field then gets an empty vector.
        field.append(func.apply(fieldName));
        return field.toString();
    }

    /**
     * Each value is generated by a recursive getValueFromType call that reads values.at(key) and
     * inserts (val1, value) into the local map. The setter is called once after the loop and,
     * unlike the vector case, only when the JSON value is an object.
     */
    private String getMapField(String fieldTypeName, String fieldName,
                               String vectorParameter, String vectorName,
                               Function<String, String> func){
        StringBuilder field = new StringBuilder();
        String mapTypeName = deleteFromEnd(deleteFromStart(fieldTypeName, "std::map<"), ">");
        // The key type is the text before the first comma and the value type is the trimmed rest,
        // e.g. std::string and int for std::map<std::string, int>.
        String typeNameKey = mapTypeName.substring(0, mapTypeName.indexOf(","));
        String typeNameValue = mapTypeName.substring(typeNameKey.length() + 1).trim();

        field.append(fieldTypeName+" "+fieldName);
        field.append( ";\n");
        field.append("if (" + vectorName + ".at(" + vectorParameter + ").is_object()){\n");
        field.append("std::map<std::string, Json> values = (" + vectorName + ".at(" + vectorParameter + ")).object_items();\n");
        field.append("for (const auto &[key, value] : values){\n");
        // Only std::string and enum keys declare val1, and an enum key that getEnumValue rejects
        // skips its entry.
        if (typeNameKey.equals("std::string")){
            field.append("std::string val1 = key;\n");
        }
        else if (typeNameKey.endsWith("Enum")){
            field.append("std::optional<"+typeNameKey+"> opt = "+deleteFromEnd(typeNameKey, "Enum")+"::getEnumValue(key);\n");
            field.append("if (!opt.has_value()) continue;\n");
            field.append(typeNameKey+" val1 = opt.value();\n");
            String className = deleteFromEnd(typeNameKey, "Enum");
            String includePrefix = "uavconfdetpojo/";
            if (className.contains("Proto") || className.contains("MsgType")){
                includePrefix = "uavconfdetpojo/msg/";
            }
            source.addInclude("\""+includePrefix+ toSnake(className)+".h\"");
        }
        field.append(getValueFromType(typeNameValue, "val2", "key", "values",
                (String method) -> fieldName + ".insert(std::pair(val1, "+method+"));\n"));
        field.append("}\n");
        field.append(func.apply(fieldName));
        field.append("}\n");

        return field.toString();
    }

    /**
     * The pointee class is the type name without the std::shared_ptr< prefix and last character,
     * e.g. Position from std::shared_ptr<Position>. A JSON object is re-serialised and passed to
     * that class's parseJson. The result is downcast because an inherited class's factory returns
     * its superclass pointer, and the setter runs only on a non-null result.
     */
    private String getPtrField(String fieldTypeName, String fieldName,
                               String vectorParameter, String vectorName,
                               Function<String, String> func){
        StringBuilder field = new StringBuilder();
        String typeNameValue = fieldTypeName.substring(
                (new String("std::shared_ptr<")).length(),
                fieldTypeName.length() - 1);
        field.append(fieldTypeName+" "+fieldName+";\n");
        field.append("if (" + vectorName + ".at(" + vectorParameter + ").is_object()){\n");
        field.append("std::string innerStr = "+vectorName+".at(" + vectorParameter + ").dump();\n");
        field.append(fieldName+" = std::dynamic_pointer_cast<"+typeNameValue+">("+typeNameValue+"::parseJson(innerStr));\n");
        field.append("if ("+fieldName+" != nullptr) ");
        field.append(func.apply(fieldName));
        field.append("}\n");

        return field.toString();
    }
}
