/*
 * Builds readable documentation for message types from UavDoc annotations read by reflection, and
 * writes it into a given directory as a text file or as CSV. getDocByClass and getDocByMsgs turn
 * one message class into a two-level DocEntry tree. The tree has a top entry named after the
 * class's MsgType and one leaf for each annotated field declared directly on that class. DocEntry
 * renders the tree with toTxtDocStr or toCsv. The two print methods run this over every MsgType,
 * or over the messages returned by App.getMsgs.
 */
package ru.ixsatia.uavconfdetpojo.doc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetpojo.App;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

public class UavConfDocGenerator {

    /**
     * One documentation node. A message entry has a null field and keeps its annotated fields in
     * childs. A field entry holds its reflected Field and an empty child list.
     */
    public static class DocEntry {
        public String name;
        public String desc;
        /**
         * Unit text, empty when there is none; both renderers test isEmpty, so an empty unit adds
         * nothing after the description.
         */
        public String unit;
        public Field field;
        public List<DocEntry> childs;
        /**
         * Messages printed as JSON examples in the text output; null when the entry was built by
         * the five-argument constructor.
         */
        public List<Msg> examples;

        public DocEntry(String name, String desc, String unit,
                        Field field, List<DocEntry> childs) {
            this.name = name;
            this.desc = desc;
            this.unit = unit;
            this.field = field;
            this.childs = childs;
            this.examples = null;
        }

        public DocEntry(String name, String desc, String unit,
                        Field field, List<DocEntry> childs, List<Msg> examples) {
            this.name = name;
            this.desc = desc;
            this.unit = unit;
            this.field = field;
            this.childs = childs;
            this.examples = examples;
        }

        /**
         * Maps a Java type to a JSON-style type name by testing the branches in order: strings,
         * boxed or primitive numbers, arrays and collections, booleans, enums, and object for
         * anything else. For example, float gives number and int[] gives array.
         */
        public static String toJsonType(Class<?> clazz) {
            if (String.class.isAssignableFrom(clazz))
                return "string";
            else if (Integer.class.isAssignableFrom(clazz) ||
                    int.class.isAssignableFrom(clazz) ||
                    Long.class.isAssignableFrom(clazz) ||
                    long.class.isAssignableFrom(clazz) ||
                    Float.class.isAssignableFrom(clazz) ||
                    float.class.isAssignableFrom(clazz) ||
                    Double.class.isAssignableFrom(clazz) ||
                    double.class.isAssignableFrom(clazz) ||
                    Short.class.isAssignableFrom(clazz) ||
                    short.class.isAssignableFrom(clazz))
                return "number";
            else if (clazz.isArray() ||
                    List.class.isAssignableFrom(clazz) ||
                    Set.class.isAssignableFrom(clazz))
                return "array";
            else if (Boolean.class.isAssignableFrom(clazz) ||
                    boolean.class.isAssignableFrom(clazz))
                return "boolean";
            else if(clazz.isEnum())
                return "enum";
            else
                return "object";
        }

        /**
         * Renders a semicolon-separated block: a header row, then name;description with the unit
         * added after a comma, then a field table only when there are children. A field freqMHz
         * with unit МГц gives the row ;freqMHz;number;Частота, МГц.
         */
        public String toCsv() {
            var str = new StringBuilder("Сообщение;Описание\n");
            str.append(this.name + ";" + this.desc + (this.unit.isEmpty() ? "" : ", " + this.unit) + "\n");
            if(this.childs.isEmpty())
                return str.toString();
            str.append("Поля:\n;Поe;Тип;Описание\n");
            for(var child: this.childs){
                str.append(";" + child.name + ";");
                // A child without a Field gets an empty type cell.
                str.append((child.field == null ? "" : toJsonType(child.field.getType())) + ";");
                str.append(child.desc + (child.unit.isEmpty() ? "" : ", " + child.unit) + "\n");
            }
            return str.toString();
        }

        /**
         * Renders plain text: the name and description lines, then for each field a line such as
         * freqMHz number[МГц] with its description indented by a tab on the next line, then one
         * Пример: block per example message, serialized by toJson.
         */
        public String toTxtDocStr() {
            var str = new StringBuilder();
            str.append(this.name + "\n" +
                    this.desc + (this.unit.isEmpty() ? "" : ", " + this.unit) + "\n");
            if(this.childs.isEmpty())
                return str.toString();
            for(var child: this.childs){
                str.append(child.name + " ");
                str.append((child.field == null ? "" : toJsonType(child.field.getType())));
                str.append((child.unit.isEmpty() ? "" : "[" + child.unit + "]"));
                str.append("\n\t"+child.desc);
                // Enum fields also list their constants through Arrays.toString, as a bracketed,
                // comma-separated list.
                if(child.field.getType().isEnum())
                    str.append(" " + Arrays.toString(child.field.getType().getEnumConstants()));
                str.append("\n");
            }
            if(this.examples != null){
                for(var msg: this.examples){
                    str.append("Пример:\n");
                    var pojo = msg.toJson();
                    str.append(pojo).append("\n");
                }
            }
            return str.toString();
        }
    }

    /**
     * Returns empty when the class lacks a UavDoc annotation or MsgType.getByClass finds no type
     * for it. Otherwise the top entry takes the type's enum name and the class annotation's text.
     * Only fields declared on this class itself are scanned, in getDeclaredFields order, which the
     * JDK does not tie to source order. Fields without the annotation are skipped.
     */
    public static Optional<DocEntry> getDocByClass(Class<? extends Msg> clazz) {
        if(!clazz.isAnnotationPresent(UavDoc.class))
            return Optional.empty();

        var main_doc = clazz.getAnnotation(UavDoc.class);
        var msgType = MsgType.getByClass(clazz);
        if(msgType == null)
            return Optional.empty();

        // The top entry needs a mutable ArrayList because the loop below appends to it; leaves get
        // an immutable empty list.
        var main_doc_entry = new DocEntry(
                msgType.name(),
                main_doc.value(),
                main_doc.unit(),
                null, new ArrayList<>()
        );

        for(var field: clazz.getDeclaredFields()){
            if(!field.isAnnotationPresent(UavDoc.class))
                continue;
            var doc = field.getAnnotation(UavDoc.class);
            main_doc_entry.childs.add(new DocEntry(
                    field.getName(),
                    doc.value(),
                    doc.unit(),
                    field,
                    Collections.emptyList()
            ));
        }

        return Optional.of(main_doc_entry);
    }

    /**
     * Builds the same tree as getDocByClass from the class of the first message and carries the
     * whole list as examples. The list must hold at least one message; printMsgsDoc only calls
     * this with non-empty lists.
     */
    public static Optional<DocEntry> getDocByMsgs(List<Msg> msgs) {
        var clazz = msgs.get(0).getClass();
        if(!clazz.isAnnotationPresent(UavDoc.class))
            return Optional.empty();

        var main_doc = clazz.getAnnotation(UavDoc.class);
        var msgType = MsgType.getByClass(clazz);
        if(msgType == null)
            return Optional.empty();

        var main_doc_entry = new DocEntry(
                msgType.name(),
                main_doc.value(),
                main_doc.unit(),
                null, new ArrayList<>(), msgs
        );

        for(var field: clazz.getDeclaredFields()){
            if(!field.isAnnotationPresent(UavDoc.class))
                continue;
            var doc = field.getAnnotation(UavDoc.class);
            main_doc_entry.childs.add(new DocEntry(
                    field.getName(),
                    doc.value(),
                    doc.unit(),
                    field,
                    Collections.emptyList()
            ));
        }

        return Optional.of(main_doc_entry);
    }

    /**
     * Writes uavdoc.txt into dir, replacing any earlier file, with one text block per MsgType, in
     * enum order, for each type that yields an entry. Types that have messages in App.getMsgs get
     * examples, and the rest fall back to the class-only entry. Each block already ends in a
     * newline and println adds another, so blocks are separated by an empty line.
     */
    public static void printMsgsDoc(File dir){
        try(var writer = new PrintWriter(new FileWriter(Path.of(dir.getPath(), "uavdoc.txt").toFile()))) {
            for(var msgType: MsgType.values()){
                var typeMsgs = App.getMsgs().stream()
                        .filter(m -> m.getType().equals(msgType))
                        .collect(Collectors.toList());
                if(!typeMsgs.isEmpty())
                    getDocByMsgs(typeMsgs)
                            .map(DocEntry::toTxtDocStr)
                            .ifPresent(writer::println);
                else
                    getDocByClass(msgType.getClazz())
                            .map(DocEntry::toTxtDocStr)
                            .ifPresent(writer::println);
            }
        } catch (
            IOException e){
            // Write errors go to standard error and are not rethrown, so the caller cannot tell
            // that the file is missing or incomplete.
            System.err.println("Ошибка записи в файл: "+e.getMessage());
        }
    }

    /**
     * Writes uavdoc.csv into dir with one block per message from App.getMsgs rather than per type,
     * so two messages of one class give two identical blocks. Messages whose class yields no entry
     * are dropped by the Optional filter.
     */
    public static void printMsgsCsv(File dir){
        try(var writer = new PrintWriter(new FileWriter(Path.of(dir.getPath(), "uavdoc.csv").toFile()))) {
            var msgs = App.getMsgs();
            msgs.stream()
                    .map(Msg::getClass)
                    .map(UavConfDocGenerator::getDocByClass)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(DocEntry::toCsv)
                    .forEach(writer::println);
        } catch (
                IOException e){
            System.err.println("Ошибка записи в файл: "+e.getMessage());
        }
    }
}
