/*
 * Feeds small probe enums to CplusCodeGenerator once per class, writing into a shared temporary
 * folder. The tests then read the generated headers with white space stripped and match the rows
 * written for each constant. Each probe isolates one case: a type reached only through a getter's
 * type argument, list and map values, objects built from constructor arguments, and a constant
 * with its own body.
 */
package ru.ixsatia.uavconfdetpojo;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.ixsatia.uavconfdetpojo.cplus.CplusCodeGenerator;

/** The C++ generator on small probe enums: the rows it writes for their constants. */
public class CplusGeneratorTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set once in generate, then read by header in every test.
     */
    private static Path dir;

    /**
     * Hue is not passed to the generator, so its header can only come from Palette's reference to
     * it.
     */
    public enum Hue { RED }

    /** Hue is reached only through the type argument of getHues. */
    public enum Palette {
        PLAIN;
        public List<Hue> getHues() { return new ArrayList<>(); }
    }

    public enum Row {
        /**
         * EMPTY passes no values, so its list is empty; the test accepts its two fields in either
         * order.
         */
        FULL(7, 1, 2), EMPTY(8);
        private final int code;
        private final List<Integer> values;
        Row(int code, Integer... values) {
            this.code = code;
            // The varargs are copied into an ArrayList, so each constant holds a List, which the
            // generator writes as a vector.
            this.values = new ArrayList<>(Arrays.asList(values));
        }
        public int getCode() { return code; }
        public List<Integer> getValues() { return values; }
    }

    public enum Lookup {
        ONE;
        public Map<String, List<Integer>> getByName() { return Map.of("k", new ArrayList<>(List.of(1))); }
    }

    public static class Pair {
        private final int a;
        private final int b;
        public Pair(int a, int b) { this.a = a; this.b = b; }
        public int getA() { return a; }
        public int getB() { return b; }
    }

    public static class Span {
        private final int from;
        private final int to;
        /**
         * With two constructors, the test accepts either argument order as long as 3 and 4 appear.
         */
        public Span(int from) { this(from, from); }
        public Span(int from, int to) { this.from = from; this.to = to; }
        public int getFrom() { return from; }
        public int getTo() { return to; }
    }

    /** No getter gives text, so no constructor can be fed. */
    public static class Label {
        private final int size;
        public Label(int size, String text) { this.size = size; }
        public int getSize() { return size; }
    }

    public enum Shape {
        LINE;
        public Pair getPair() { return new Pair(3, 4); }
        public Span getSpan() { return new Span(3, 4); }
        public Label getLabel() { return new Label(5, "x"); }
    }

    public enum Tone {
        /**
         * LOW's body makes it an instance of an anonymous subclass, yet it still needs its own row
         * carrying its overridden level 1.
         */
        LOW { @Override public int getLevel() { return 1; } },
        HIGH;
        public int getLevel() { return 2; }
    }

    @BeforeClass
    public static void generate() {
        dir = tmp.getRoot().toPath();
        // Output goes under dir, with headers in package-like folders such as
        // uavconfdetpojo/enums.
        new CplusCodeGenerator().parse(List.of(Palette.class, Row.class, Lookup.class, Shape.class, Tone.class),
                dir.toString());
    }

    /** the generated header of a probe, without white space */
    private static String header(String name) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            // Takes the first file whose name ends with "$" followed by the lowercase name; throws
            // NoSuchElementException when there is none.
            Path p = files.filter(f -> f.getFileName().toString().endsWith("$" + name)).findFirst().orElseThrow();
            // Stripping white space lets assertions ignore layout, which is why patterns such as
            // #include\"...\" have no space.
            return Files.readString(p).replaceAll("\\s", "");
        }
    }

    @Test
    public void typeArgumentOfAGetterIsIncludedAndGenerated() throws Exception {
        assertTrue(header("palette.h").contains("#include\"uavconfdetpojo/enums/hue-enum.h\""));
        assertTrue(Files.exists(dir.resolve("uavconfdetpojo/enums/hue-enum.h")));
    }

    @Test
    public void listsKeepTheirSlotAndSeparator() throws Exception {
        String row = header("row.h");
        // Each element is followed by a comma, including the last one, as in {1,2,}.
        assertTrue(row, row.contains("std::vector<int>{1,2,},"));
        assertTrue(row, row.matches(".*\\{(8,\\{\\},|\\{\\},8,)\\}.*"));
        String lookup = header("lookup.h");
        // A map entry becomes a std::pair of its key and a vector.
        assertTrue(lookup, lookup.contains("std::pair(\"k\",std::vector<int>{1,})"));
    }

    @Test
    public void objectsTakeTheArgumentsOfOneConstructor() throws Exception {
        String shape = header("shape.h");
        assertTrue(shape, shape.matches(".*Pair\\{[34],[34]\\}.*"));
        assertTrue(shape, shape.matches(".*Span\\{[34],[34]\\}.*"));
        assertTrue(shape, shape.contains("Label{}"));
    }

    @Test
    public void constantWithItsOwnBodyKeepsItsRow() throws Exception {
        // Two constants give a two-row array: LOW's row holds 1 from its own body and HIGH's holds
        // 2.
        assertTrue(header("tone.h").contains("ToneEnum_values[2]={{1,},{2,}};"));
    }
}
