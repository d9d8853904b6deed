/*
 * Collects the pieces of one generated C++ file (a class header, its source file or an enum
 * header), then renders and writes it. Callers fill it through addInclude, addField, addMethod and
 * the other add methods. These store text snippets in per-Position lists, fields in a list and
 * method texts by name, and ignore duplicates. writeToFile chooses getHeader, getSource or
 * getEnumHeader by the file kind; each lays the stored snippets out in a fixed order. The text is
 * then re-indented by brace depth and written to the path fixed at construction.
 */
package ru.ixsatia.uavconfdetpojo.cplus;

import static ru.ixsatia.uavconfdetpojo.cplus.ClassFile.Position.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ClassFile extends CplusUtils {
	private String className;
	private String fullPath;	//полный путь с названием файла
	private Type type;
	private boolean inherited = false;				//класс наследуется от другого класса
	private String superClass;						//класс, от которого наследуется данный класс
	private List<CppField> fields = new ArrayList();	//хранит поля класса
	/**
	 * Kept in insertion order: getSource writes the texts in this order, and getHeader groups them
	 * by access.
	 */
	private List<MethodHolder> methods = new ArrayList();	//хранит методы: название, тело и доступ
	/**
	 * Each snippet list is created on first use and keeps insertion order without duplicates; only
	 * INCLUDES is reordered, by sortIncludes.
	 */
	private Map<Position, List<String>> stringData = new HashMap();
	
	/**
	 * Builds the path for the chosen kind from the class through the inherited path helpers. For a
	 * class with a real superclass, it records that superclass so the header emits ": public
	 * Super", and adds an include for the superclass.
	 */
	private ClassFile(Type t, String rootPath, Class<?> cls) {
		type = t;
		className = cls.getSimpleName();
		switch(type) {
			case HEADER:
				fullPath = getHeaderPath(cls, rootPath);
				break;
			case SOURCE: 
				fullPath = getSourcePath(cls, rootPath);
				break;
			case ENUM_HEADER:
				fullPath = getEnumHeaderPath(cls, rootPath);
				break;
		}
		// Object and enums are skipped, because every enum's superclass is java.lang.Enum.
		if (cls.getSuperclass() != null && cls.getSuperclass() != Object.class && !cls.isEnum()) {
			superClass = cls.getSuperclass().getSimpleName();
			inherited = true;
			addInclude(getInclude(cls.getSuperclass()));
		}
	}
	/**
	 * Used for util and test files that have no Java class. The path is rootPath, a slash if
	 * rootPath lacks one, partPath, then the file name built from className. Inherited stays
	 * false, so no base class is emitted.
	 */
	private ClassFile(Type t, String rootPath, String partPath, String clsName) {
		type = t;
		className = clsName;
		StringBuilder sb = new StringBuilder();
		sb.append(rootPath + (rootPath.endsWith("/")?"":"/") + partPath);
		switch (t) {
			case HEADER:		sb.append(getHeaderFileName(className)); 
								break;
			case SOURCE:		sb.append(getSourceFileName(className));
		}
		fullPath = sb.toString();
	}
	public static ClassFile newHeader(String rootPath, Class<?> cls) {
		return new ClassFile(Type.HEADER, rootPath, cls);
	}
	public static ClassFile newSource(String rootPath, Class<?> cls) {
		return new ClassFile(Type.SOURCE, rootPath, cls);
	}
	public static ClassFile newEnumHeader(String rootPath, Class<?> cls) {
		return new ClassFile(Type.ENUM_HEADER, rootPath, cls);
	}
	public static ClassFile newUtilHeader(String rootPath, String className) {
		return new ClassFile(Type.HEADER, rootPath, "util/", className);
	}
	public static ClassFile newUtilSource(String rootPath, String className) {
		return new ClassFile(Type.SOURCE, rootPath, "util/", className);
	}
	public static ClassFile newTestSource(String rootPath, String testName) {
		return new ClassFile(Type.SOURCE, rootPath, "test/", testName);
	}
	public boolean isEnum() {return type == Type.ENUM_HEADER;}
	public String getFullfPath() {return fullPath;}
	public String getClassName() {return className;}
	public boolean isInherited() {return inherited;}
	private enum Type { HEADER, SOURCE, ENUM_HEADER }
	/**
	 * Linear scan by name. Both addMethod overloads use it, so the first method stored under a
	 * name wins and later ones, overloads included, are dropped.
	 */
	public boolean hasMethod(String name) {
		return methods.stream().anyMatch(m -> m.getName().equals(name));
	}
	public void addField(CppField field) {
		// contains relies on equals, which CppField inherits from Object, so only the very same
		// instance is rejected; two CppField objects with the same name are both kept.
		if (!fields.contains(field)) {
			fields.add(field);
		}
	}
	public void addField(String type, FieldHolder fh, String modifier) {
		addField(new CppField(type, fh, modifier));
	}
	/**
	 * Fields added without a modifier are private.
	 */
	public void addField(String type, String fieldName) {
		addField(type, new FieldHolder(fieldName), "private");
	}
	public void addField(String type, String fieldName, String modifier) {
		addField(type, new FieldHolder(fieldName), modifier);
	}
	public void addField(String type, Field field) {
		addField(type, new FieldHolder(field), "private");
	}
	public void addField(String type, Field field, String modifier) {
		addField(type, new FieldHolder(field), modifier);
	}
	public List<CppField> getFields() {
		return fields;
	}	
	/**
	 * A repeated snippet at the same position is ignored, so calling addInclude("<map>") twice
	 * leaves one line.
	 */
	public void addStringData(Position p, String data) {
		if (!stringData.containsKey(p)) {
			stringData.put(p, new ArrayList());
		}
		if (!stringData.get(p).contains(data)) {
			stringData.get(p).add(data);
		}
	}
	public void addStaticField(String name) { addStringData(PROTECTED_DATA, name);}
	public void addConstructor(String str) { addStringData(PUBLIC_CONSTRUCTOR, str);}
	/**
	 * The name must already carry its angle brackets or quotes: "<map>" becomes "#include <map>".
	 */
	public void addInclude(String name) { addStringData(INCLUDES, "#include " + name);}
	public void addStaticData(String name) { addStringData(BEFORE_CLASS, name);}
	public void addEndStaticData(String name) { addStringData(AFTER_ALL, name);}
	public void addBuilderConstructor(String data) { addStringData(BUILDER_CONSTRUCTOR, data);}
	public void addBuilderMethod(String data) { addStringData(BUILDER_METHODS, data);}
	public void addBuilderField(String data) { addStringData(BUILDER_FIELDS, data);}
	/**
	 * The entry key is the name used for the duplicate check, and the value is the full method
	 * text; access defaults to public.
	 */
	public void addMethod(Map.Entry<String, String> method) {
		if (!hasMethod(method.getKey())) {
			methods.add(new MethodHolder(method.getKey(), method.getValue()));
		}
	}
	public void addMethod(MethodHolder method) {
		if (!hasMethod(method.getName())) methods.add(method);
	}
	
	public void printHeaders() {
		System.out.println(getHeader());
	}
	/**
	 * Failures while opening or writing are reported to stderr rather than thrown.
	 */
	public void writeToFile() {
		try {
			File destFile = openNewFile(fullPath);
			BufferedWriter out = Files.newBufferedWriter(destFile.toPath());
			String text;
			switch (type) {
				case HEADER: default: text = getHeader();	 break;
				case SOURCE:		  text = getSource();	 break;
				case ENUM_HEADER:	  text = getEnumHeader(); break;
			}
			// отступы по уровню вложенности фигурных скобок
			AtomicInteger tabs = new AtomicInteger(0);
			// The depth is kept in an AtomicInteger because the lambda can only capture an
			// effectively final variable.
			text.lines().forEach(l -> {
				String str = l.trim();
				// A closing brace lowers the depth before its own line is written, and an opening
				// brace raises it afterwards, so braces line up with the code outside them.
				// Example: "class A", "{", "int x{};", "};" get depths 0, 0, 1, 0.
				if (str.endsWith("}") || str.startsWith("}")) {
					tabs.decrementAndGet();
				}
				try {
					// Access labels stay at the left margin at any depth; each level adds four
					// spaces.
					if (!str.contains("private:") && !str.contains("public:") && !str.contains("protected:")) for (int j = 0; j < tabs.get(); j++) {
						out.write("    ");
					}
					out.write(str + "\n");
				} catch (IOException e) {
				}
				if (str.endsWith("{") || str.startsWith("{")) {
					tabs.incrementAndGet();
				}
			});
			out.close();
		} catch (Exception ex) {
			System.err.println("Exeption while writing file: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	/**
	 * Order of output: guard, sorted includes, BEFORE_CLASS text, then the class with its base,
	 * typedefs, constructors and public methods. A protected section follows only if there is
	 * protected data or a protected method. Then come fields under their modifier labels, private
	 * methods, an optional builder class and AFTER_ALL text.
	 */
	private String getHeader() {
		StringBuilder res = new StringBuilder();
		// Example: the class name "Frame" gives the guard FRAME_H.
		String guard = className.toUpperCase() + "_H";
		res.append("#ifndef ").append(guard).append("\n")
		   .append("#define ").append(guard).append("\n");
		
	   	res.append("\n");
	   	if (stringData.containsKey(INCLUDES)) {
		   	sortIncludes();
		   	res.append(getDataOnPosition(INCLUDES));
	   	}
	   	res.append(getDataOnPosition(BEFORE_CLASS));
	   	res.append("class ").append(className);
	   	if (inherited) {
	   		res.append(" : public ").append(superClass);
	   	}
		res.append("\n{").append("\n");
		res.append("public:\n");	
		res.append(getDataOnPositions(List.of(PUBLIC_TYPEDEF, PUBLIC_CONSTRUCTOR)));
		
		// Method texts grouped by access string; a method whose access is not public, protected or
		// private is left out of the header.
		Map<String, List<String>> access = new HashMap();
		methods.forEach(m -> {
			access.putIfAbsent(m.getAccess(), new ArrayList());
			access.get(m.getAccess()).add(m.getData());
		});
		
		if (access.containsKey("public")) {
			access.get("public").forEach(data -> res.append(data + "\n"));
			res.append("\n");
		}
		
		if (stringData.containsKey(PROTECTED_DATA) || access.containsKey("protected")) {
			res.append("protected:\n");
			res.append(getDataOnPosition(PROTECTED_DATA));
			
			if (access.containsKey("protected")) {
				access.get("protected").forEach(data -> res.append(data + "\n"));
				res.append("\n");
			}
		}
		
		Map<String, List<CppField>> fs = new HashMap();

		fields.forEach(f -> {
			String modifier = f.getModifier();
			if (fs.containsKey(modifier)) {
				fs.get(modifier).add(f);
			} else {
				fs.put(modifier, new ArrayList(List.of(f)));
			}
			
		});
		// fs is a HashMap, so the order of the field sections is not fixed. Each modifier gets one
		// label, which may repeat a label such as public: already written for the methods.
		fs.forEach((modifier, ff) -> {
			res.append(modifier).append(":").append("\n");
			ff.forEach(f -> {
				// "{}" value-initialises a member the JSON may leave out ("length{n}" has its own).
				res.append(f.getType()).append(" ").append(f.getField().getName()).append(f.getName().contains("{") ? ";\n" : "{};\n");
			});
		});
		
		if (access.containsKey("private")) {
			res.append("\n").append("private:").append("\n");
			access.get("private").forEach(data -> res.append(data + "\n"));
			res.append("\n");
		}
		
	   	res.append("\n};\n");
	   	// The builder class is written only when builder methods exist; its name comes from
	   	// getBuilderName.
	   	if (stringData.containsKey(BUILDER_METHODS)) {
		   	res.append("\n");
		   	res.append("class " + getBuilderName(className) + "\n{\n")
		   		.append("public:\n")
		   		.append(getDataOnPosition(BUILDER_CONSTRUCTOR))
		   		.append(getDataOnPosition(BUILDER_METHODS))
		   		.append("private:\n")
		   		.append(getDataOnPosition(BUILDER_FIELDS))
		   		.append("\n};\n");
	   	}
	   	res.append(getDataOnPosition(AFTER_ALL));
	   	res.append("\n#endif // " + guard);
		return res.toString();	 
	 }
	/**
	 * Source text has no guard and no include sorting. It writes includes, constructor
	 * definitions, then every method text in insertion order separated by blank lines. The builder
	 * constructor and methods follow only when builder methods exist, then AFTER_ALL text.
	 */
	private String getSource() {
		StringBuilder res = new StringBuilder();
		res.append(getDataOnPositions(List.of(INCLUDES, PUBLIC_CONSTRUCTOR)));
		methods.forEach(m -> res.append(m.getData() + "\n\n"));
	   	res.append("\n");
	   	if (stringData.containsKey(BUILDER_METHODS)) {
	   		res.append(getDataOnPositions(List.of(BUILDER_CONSTRUCTOR, BUILDER_METHODS)));
	   	}
	   	res.append(getDataOnPosition(AFTER_ALL));
		
		return res.toString();			
	}
	private String getEnumHeader() {
		// The guard has no underscore before ENUM, so "Mode" gives MODEENUM_H, which differs from
		// the class header guard MODE_H.
		String guard = className.toUpperCase() + "ENUM_H";
		StringBuilder res = new StringBuilder();
		res.append("#ifndef ").append(guard).append("\n")
		   .append("#define ").append(guard).append("\n");
		res.append("\n");
		// Only INCLUDES and BEFORE_CLASS are written, so the enum body itself has to be added
		// through addStaticData.
		res.append(getDataOnPositions(List.of(INCLUDES, BEFORE_CLASS)));
		res.append("#endif // " + guard);
		return res.toString();
	}
	// системные include (с '<') идут первыми, затем остальные
	private void sortIncludes() {
		List<String> first = new ArrayList();
		List<String> stringIncl = stringData.get(INCLUDES);
		for (int i = 0; i < stringIncl.size(); i++) {
			if (stringIncl.get(i).contains("<")) {
				first.add(stringIncl.get(i));
				// remove shifts the next entry into slot i, so i is stepped back to check that
				// entry too.
				stringIncl.remove(i);
				i--;
			}
		}
		Collections.sort(first);
		Collections.sort(stringIncl);
		
		// The msg.h header is moved to the end of the system group, so it comes just before the
		// other quoted includes. Example: "b.h", <vector>, msg.h, <map> end as <map>, <vector>,
		// msg.h, "b.h".
		if (stringIncl.contains("#include \"uavconfdetpojo/msg/msg.h\"")) {
			first.add("#include \"uavconfdetpojo/msg/msg.h\"");
			stringIncl.remove("#include \"uavconfdetpojo/msg/msg.h\"");
		}
		first.addAll(stringIncl);
		stringData.put(INCLUDES, first);
	}
	/**
	 * An absent position yields an empty string; otherwise each snippet is put on its own line,
	 * followed by one blank line.
	 */
	private String getDataOnPosition(Position p) {
		if (!stringData.containsKey(p)) {
			return "";
		}
		StringBuilder res = new StringBuilder();
		stringData.get(p).forEach(s -> res.append(s).append("\n"));
		return res.append("\n").toString();
	}
	private String getDataOnPositions(List<Position> positions) {
		StringBuilder res = new StringBuilder();
		positions.forEach(p -> res.append(getDataOnPosition(p)));
		return res.toString();
	}
	/**
	 * One member to declare: its C++ type text, the source of its name and the access label that
	 * getHeader groups it under.
	 */
	public static class CppField {
		String type;
		FieldHolder field;
		String modifier;
		
		public CppField(String type, FieldHolder field, String modifier) {
			super();
			this.type = type;
			this.field = field;
			this.modifier = modifier;
		}
		public CppField(String type, FieldHolder field) {
			this(type, field, "private");
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public FieldHolder getField() {
			return field;
		}
		public void setField(FieldHolder field) {
			this.field = field;
		}
		public String getName() {
			return field.getName();
		}
		public String getModifier() {
			return modifier;
		}
		public void setModifier(String access) {
			this.modifier = access;
		}
		
	}
	/**
	 * Names a field either by a reflected Field or by a literal string; getName prefers the
	 * Field's name when one is set.
	 */
	public static class FieldHolder {
		String name;
		Field field;
		public FieldHolder(Field field) {
			this.field = field;
		}
		public FieldHolder(String fieldName) {
			name = fieldName;
		}
		public String getName() {
			return field == null ? name : field.getName();
		}
		public Field getField() {
			return field;
		}
	}
	/**
	 * Keys for the stored snippets. Where each lands in the output is set by getHeader, getSource
	 * and getEnumHeader, not by the order of these constants.
	 */
	public enum Position {
		INCLUDES,
		BEFORE_CLASS,
		AFTER_ALL,
		PUBLIC_TYPEDEF,
		PUBLIC_CONSTRUCTOR,
		PROTECTED_DATA,
		BUILDER_CONSTRUCTOR,
		BUILDER_METHODS,
		BUILDER_FIELDS,
	}
	/**
	 * A method name used for duplicate checks, its full text and its access, which is public
	 * unless given.
	 */
	public static class MethodHolder {
		String name;
		String data;
		String modifier;
		public MethodHolder(String name, String data) {
			this(name, data, "public");
		}
		public MethodHolder(String name, String data, String modifier) {
			super();
			this.name = name;
			this.data = data;
			this.modifier = modifier;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
		public String getAccess() {
			return modifier;
		}
		public void setAccess(String modifier) {
			this.modifier = modifier;
		}
		
	}
}
