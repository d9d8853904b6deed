/*
 * Generates a C++ parseMsg method that writes an object's fields out as JSON text; the header gets
 * the declaration and the source gets the body and most includes. getByFields emits one block per
 * field. In that block getField formats the value into a local string named after the field
 * through getValueFromType, which recurses through getVectorField and getMapField for element, key
 * and value types. appendJsonField then writes the name and value pair. The generated code keeps
 * an empty flag so that commas go only between written fields.
 */
package ru.ixsatia.uavconfdetpojo.cplus;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import ru.ixsatia.uavconfdetpojo.msg.Msg;

public class ParseMsgMethods implements EnumMethods {
    Class clazz;
    ClassFile header;
    ClassFile source;

    ParseMsgMethods(Class clazz, ClassFile header, ClassFile source){
        this.clazz = clazz;
        this.header = header;
        this.source = source;
    }

    /**
     * The output opens with { and a newline and closes with a newline and }. For a direct subclass
     * of Msg, a type entry naming its MsgType is added after the fields.
     */
    @Override
    public void getByFields() {
        String className = clazz.getSimpleName();
        List<Map.Entry<String, ClassFile.FieldHolder>> fields = header.getFields();
        header.addMethod(Map.entry("parseMsg", "std::string parseMsg();"));

        StringBuilder method = new StringBuilder();
        method.append("std::string "+className+"::parseMsg()\n{\n");
        method.append("std::string res = \"{\\n\";\nbool empty = true;\n");

        for (var field: fields){
            if (field.getValue().getName().startsWith("length{")) continue;
            if (field.getValue().getName().contains("initVals")) continue;
            var fieldString = getField(field.getKey(), field.getValue());
            method.append(fieldString);
        }
        if (header.isInherited() && clazz.getSuperclass() == Msg.class){
            method.append(getTypeField());
        }

        method.append("res.append(\"\\n}\");\nreturn res;\n}");

        source.addMethod(Map.entry("parseMsg", method.toString()));
    }

    /**
     * Writes the quoted field name and a colon, then the local string variable of the same name,
     * which getField has filled with the formatted value.
     */
    private String appendJsonField(String fieldName){
        return "res.append(\"\\\"" + fieldName + "\\\" : \");\n" +
                "res.append(" + fieldName + ");\n";
    }

    /**
     * The type entry comes last, after a separator if anything precedes it, and holds the quoted
     * MsgType name of getType().
     */
    private String getTypeField(){
        source.addInclude("\"uavconfdetpojo/msg/msg-type.h\"");
        String field = "std::string type;\n" +
            "if (!empty) res.append(\",\\n\");\n"+
            "type.append(\"\\\"\"+MsgType(this->getType()).name()+\"\\\"\");\n";
        field += appendJsonField("type");
        return field;
    }

    /**
     * Only fields whose initVals entry is true are written, so unset fields are left out of the
     * JSON. The getter call is the value source and the local string named after the field is the
     * target.
     */
    private String getField(String fieldTypeName, ClassFile.FieldHolder fieldHolder){
        StringBuilder field = new StringBuilder();
        String fieldName = fieldHolder.getName();
        field.append("if (initVals.at(\""+fieldName+"\")){\n");
        field.append("std::string " + fieldName + ";\n");
        field.append("if (!empty) res.append(\",\\n\");\n" +
                "else empty = false;\n");
        field.append(getValueFromType(fieldTypeName, fieldName,
                getFieldMethod(fieldName,"get")+"()", fieldName, fieldHolder));
        field.append(appendJsonField(fieldName));
        field.append("}\n\n");
        return field.toString();
    }

    /**
     * Appends the text form of the expression method to the string variable builderName. The
     * prefix checks run in order, so std::string is tested before the Enum suffix and the
     * containers. Strings and enum names are wrapped in double quotes, bool becomes true or false,
     * and int and long go through std::to_string.
     */
    private String getValueFromType(String fieldTypeName, String fieldName,
                                    String method, String builderName,
                                    ClassFile.FieldHolder fieldHolder){
        if (fieldTypeName.startsWith("std::string")){
            method = "\\\"\"+"+method+"+\"\\\"";
            return builderName + ".append(\""+method+"\");\n";
        }
        else if (fieldTypeName.startsWith("bool")){
            method = method + " ? \"true\" : \"false\"";
            return builderName + ".append("+method+");\n";
        }
        else if (fieldTypeName.startsWith("int") || fieldTypeName.startsWith("long")){
            method = "std::to_string("+method+")";
            return builderName + ".append("+method+");\n";
        }
        else if (fieldTypeName.startsWith("float") || fieldTypeName.startsWith("double")){
            Field field = fieldHolder.getField();
            if (field != null && field.isAnnotationPresent(UavPrecision.class)){
                int precision = field.getAnnotation(UavPrecision.class).value();
                header.addInclude("<iomanip>");
                header.addInclude("<sstream>");
                return """
                        std::stringstream stream;
                        stream << std::fixed << std::setprecision("""+precision+") << "+method+";\n" +
                        builderName+".append(stream.str());\n";
            }
            method = "std::to_string("+method+")";
            return builderName + ".append("+method+");\n";
        }
        else if (fieldTypeName.endsWith("Enum")){
            method = "\\\"\" + "+fieldTypeName.replace("Enum", "")+"("+method+").name() + \"\\\"";
            return builderName + ".append(\""+method+"\");\n";
        }
        else if (fieldTypeName.startsWith("std::vector<")){
            return getVectorField(fieldTypeName, fieldName, method, builderName, fieldHolder);
        }
        else if (fieldTypeName.startsWith("std::map<")){
            return getMapField(fieldTypeName, fieldName, method, builderName, fieldHolder);
        }
        else if (fieldTypeName.startsWith("std::shared_ptr<")){
            return getPtrField(fieldTypeName, fieldName, method, builderName);
        }
        else if (fieldTypeName.startsWith("std::any")){
            String res = "try {\n"+builderName+".append(std::any_cast<Json>("+method+").dump());\n"+
                    "} catch(const std::bad_any_cast& ex) {std::cout << \"bad any cast\\n\";}\n";
            source.addInclude("<iostream>");
            return res;
        }
        else
            return "";
    }

    /**
     * Writes the elements between [ and ] with a comma and newline between them. Each element is
     * formatted into the local value string by a recursive call with v as the expression.
     */
    private String getVectorField(String fieldTypeName, String fieldName,
                                    String method, String builderName,
                                    ClassFile.FieldHolder fieldHolder){
        StringBuilder field = new StringBuilder();
        String vectorType = deleteFromEnd(deleteFromStart(fieldTypeName, "std::vector<"), ">").trim();
        field.append(builderName+".append(\"[\\n\");\n");
        field.append(fieldTypeName+" values = "+method+";\n");
        field.append("bool first = true;\n");
        field.append("for (const auto &v : values){\n");
        String varName = "value";
        field.append("std::string "+varName+";\n");
        field.append(getValueFromType(vectorType, varName, "v", varName, fieldHolder));
        field.append("if (first) first = false;\n" +
                "else "+ builderName+".append(\",\\n\");\n");
        field.append(builderName+".append("+varName+");\n");
        field.append("}\n");
        field.append(builderName+".append(\"\\n]\");\n");
        return field.toString();
    }

    private String getMapField(String fieldTypeName, String fieldName,
                               String method, String builderName,
                               ClassFile.FieldHolder fieldHolder){
        String mapTypeName = deleteFromEnd(deleteFromStart(fieldTypeName, "std::map<"), ">");
        // The key and value types are split at the first comma. Keys are formatted by the same
        // type rules as values, and are quoted when those rules do not quote them.
        String typeNameKey = mapTypeName.substring(0, mapTypeName.indexOf(","));
        String typeNameValue = mapTypeName.substring(typeNameKey.length()+1).trim();

        StringBuilder methodStr = new StringBuilder();
        methodStr.append(builderName+".append(\"{\");\n");
        methodStr.append(fieldTypeName+" mapValue = "+method+";\n");

        // Each entry is written as key:value, with a comma and newline between entries and the
        // whole map inside braces.
        String val1 = "val1";
        String val2 = "val2";
        methodStr.append("bool first = true;\n");
        methodStr.append("for (const auto &[key, value] : mapValue){\n");

        methodStr.append("std::string "+val1+";\n");
        methodStr.append(getValueFromType(typeNameKey, val1, "key", val1, fieldHolder));
        if (!typeNameKey.startsWith("std::string") && !typeNameKey.endsWith("Enum"))
            methodStr.append(val1+" = \"\\\"\" + "+val1+" + \"\\\"\";\n");
        methodStr.append("std::string "+val2+";\n");
        methodStr.append(getValueFromType(typeNameValue, val2, "value", val2, fieldHolder));

        methodStr.append("if (first) first = false;\n" +
                "else "+ builderName+".append(\",\\n\");\n");

        methodStr.append(builderName+".append("+val1+");\n");
        methodStr.append(builderName+".append(\":\");\n");
        methodStr.append(builderName+".append("+val2+");\n");

        methodStr.append("}\n");
        methodStr.append(builderName+".append(\"}\");\n");
        return methodStr.toString();
    }

    private String getPtrField(String fieldTypeName, String fieldName,
                               String method, String builderName){
        StringBuilder field = new StringBuilder();
        // A null pointer is written as null.
        field.append("if ("+method+" != nullptr){\n");
        // The nested object's own parseMsg supplies its JSON, so the pointed-to class needs a
        // generated parseMsg as well.
        field.append(builderName+".append("+method+"->parseMsg());\n");
        field.append("} else "+builderName+".append(\"null\");\n");
        return field.toString();
    }
}
