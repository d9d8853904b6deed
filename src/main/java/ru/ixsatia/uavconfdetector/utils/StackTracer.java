/*
 * Returns the caller's stack trace as text, indented, with one frame per line.
 */
package ru.ixsatia.uavconfdetector.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StackTracer {
    public static String trace() {
        try {
            throw new Exception("");
        } catch (Exception e) {
            // skip(1) drops the frame of trace() itself, so the first line is its caller.
            return Arrays.stream(e.getStackTrace())
                    .skip(1)
                    .map(st -> "    " + st)
                    .collect(Collectors.joining("\n"));
        }
    }

}
