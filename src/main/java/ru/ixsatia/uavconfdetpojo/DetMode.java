package ru.ixsatia.uavconfdetpojo;

/**
 * Режим работы детектора (ConfigMsg.mode). toString is left as the constant name, so the
 * generated docs list wire values; getName gives the text shown to the user.
 */
public enum DetMode {
    BASE("Базовый"),
    CONT("Непрерывный");

    private final String name;

    DetMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
