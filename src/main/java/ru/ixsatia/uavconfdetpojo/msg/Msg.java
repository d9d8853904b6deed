/*
 * Base class for every device message. It holds the message type and an optional device id, and it
 * converts to and from pretty-printed JSON through one shared Gson instance. parseMsg uses the
 * type to pick the subclass, so each MsgType must map to the class that matches its fields.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ru.ixsatia.uavconfdetpojo.cplus.UavOptional;

public class Msg {

    /**
     * One instance serves both toJson and parseMsg for all subclasses; Gson instances are
     * thread-safe, so sharing it needs no locking.
     */
    static Gson gson = new GsonBuilder().setPrettyPrinting().create();

    @UavOptional
    Integer deviceId = null;

    MsgType type;

    public Msg(MsgType type) {
        this.type = type;
    }

    public MsgType getType() {
        return type;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sets the id and returns this same object for chaining. The typed overload casts without a
     * check, so a wrong class fails only where the caller uses the result.
     */
    public Msg withId(int id) {
        this.setDeviceId(id);
        return this;
    }

    public <T extends Msg> T withId(int id, Class<T> c) {
        this.setDeviceId(id);
        return (T)this;
    }

    /**
     * If the JSON has no type field, or names an unknown type, getType returns null and getClazz
     * throws NullPointerException.
     */
    public static Msg parseMsg(String json) {
        // first pass reads the type, second pass parses into the concrete message class
        Msg msg = gson.fromJson(json, Msg.class);
        return gson.fromJson(json, msg.getType().getClazz());
    }

    public String toJson() {
        return gson.toJson(this);
    }

}
