/*
 * Fixes the value type of the listener-carrying preference base to Msg. Subclasses supply the
 * initialisation and request message lists, each entry paired with a MsgType, and decide whether a
 * Proto is supported.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;

import java.util.List;
import java.util.Map;

import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;

/**
 * Объект в настройках для получения списков сообщений
 */
public abstract class DynMsgPreferencer extends DynPreferencer<Msg> {
    public DynMsgPreferencer(Context cx) {
        super(cx);
    }

    public abstract List<Map.Entry<Msg, MsgType>> getInitMessages();
    public abstract List<Map.Entry<Msg, MsgType>> getRequestMessages();
    public abstract boolean isSupported(Proto proto);
}
