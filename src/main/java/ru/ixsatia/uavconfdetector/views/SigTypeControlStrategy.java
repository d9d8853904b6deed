/*
 * Abstracts how the set of enabled signal types is read, written into a ConfigMsg, saved and
 * reported as supported, with results returned through callbacks. Default queries the device with
 * GetSigTypesMsg, saves with SigTypesMsg and takes the supported set from Proto. Legacy reads and
 * writes only the ConfigMsg flags mapped in LegacyConfigAccessors and has nothing separate to
 * save. Both write the same flags into a config through LegacyConfigAccessors.applyTo.
 */
package ru.ixsatia.uavconfdetector.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.FailMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetSigTypesMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;
import ru.ixsatia.uavconfdetpojo.msg.SigTypesMsg;

/**
 * Стратегия управления включёнными типами сигналов в конфигурации.
 * Подклассы могут загружать состояние с устройства, сообщать поддерживаемые типы
 * и сохранять изменения.
 */
public interface SigTypeControlStrategy {

    /* ------------------------------------------------------------------ */
    /*                       Операции чтения / записи                      */
    /* ------------------------------------------------------------------ */

    void readEnabled(Consumer<Set<SigType>> onSuccess, Consumer<String> onError);

    /**
     * Writes the enabled types into the given config message.
     */
    void applyEnabledToConfig(ConfigMsg msg, Set<SigType> enabledTypes);

    /**
     * Persists the enabled set; only errors are reported back.
     */
    void saveEnabled(Set<SigType> enabledTypes, Consumer<String> onError);

    /* ------------------------------------------------------------------ */
    /*                             Подклассы                               */
    /* ------------------------------------------------------------------ */

    /**
     * Реализует работу через новый протокол: читает список включённых типов,
     * сохраняет изменения через {@link SigTypesMsg}.
     */
    class Default implements SigTypeControlStrategy {

        private final MsgTransport transport;
        private final Proto proto;

        public Default(MsgTransport transport, Proto proto) {
            this.transport = transport;
            this.proto = proto;
        }

        @Override
        public void readEnabled(Consumer<Set<SigType>> onSuccess, Consumer<String> onError) {
            // Replies are dispatched by type: SIG_TYPES delivers the set to onSuccess, FAIL
            // delivers its text to onError.
            transport.doTransaction(
                    new GetSigTypesMsg(),
                    false,
                    Map.of(MsgType.SIG_TYPES, (Consumer<Msg>) msg -> {
                                List<SigType> types = ((SigTypesMsg) msg).getTypes();
                                // EnumSet.copyOf fails on an empty collection
                                onSuccess.accept(types.isEmpty() ? EnumSet.noneOf(SigType.class) : EnumSet.copyOf(types));
                            },
                            MsgType.FAIL, (Consumer<Msg>) msg -> onError.accept(((FailMsg) msg).getFailMsg())));
        }

        @Override
        public void applyEnabledToConfig(ConfigMsg cfg, Set<SigType> enabled) {
            // Only the flags mapped in LegacyConfigAccessors (WIFI and DIG) are written to the
            // config here too.
            LegacyConfigAccessors.applyTo(cfg, enabled);
        }

        @Override
        public void saveEnabled(Set<SigType> enabled, Consumer<String> onError) {
            // The set is copied into a list for the message; for an EnumSet the list follows enum
            // order.
            SigTypesMsg msg = new SigTypesMsg(new ArrayList<>(enabled));
            transport.doTransaction(msg,
                    false,
                    Map.of(MsgType.OK, (Consumer<Msg>) m -> {
                            },
                            MsgType.FAIL, (Consumer<Msg>) m -> onError.accept(((FailMsg) m).getFailMsg())));
        }

        @Override
        public void supported(Consumer<Set<SigType>> onSuccess, Consumer<String> onError) {
            // Answers synchronously from the protocol description, with no device round trip.
            onSuccess.accept(EnumSet.copyOf(proto.getSigTypes()));
        }

    }

    /**
     * Реализует работу через устаревший конфиг: использует {@link ConfigMsg#isUavDet()}/
     * {@link ConfigMsg#isWifiDet()} и игнорирует прочие типы.
     */
    class Legacy implements SigTypeControlStrategy {

        /**
         * Reads and writes go to this one config object.
         */
        private final ConfigMsg cfg;

        public Legacy(ConfigMsg cfg) {
            this.cfg = cfg;
        }

        @Override
        public void readEnabled(Consumer<Set<SigType>> onSuccess, Consumer<String> onError) {
            // Synchronous; onError is not called here.
            onSuccess.accept(LegacyConfigAccessors.readFrom(cfg));
        }

        @Override
        public void applyEnabledToConfig(ConfigMsg msg, Set<SigType> enabledTypes) {
            LegacyConfigAccessors.applyTo(msg, enabledTypes);
        }

        @Override
        public void saveEnabled(Set<SigType> enabledTypes, Consumer<String> onError) {
            // Типы передаются в составе конфига через applyEnabledToConfig, отдельное действие не выполняется
        }

        @Override
        public void supported(Consumer<Set<SigType>> onSuccess, Consumer<String> onError) {
            // WIFI and DIG, as an unmodifiable key view of ACCESSORS.
            onSuccess.accept(LegacyConfigAccessors.supportedTypes());
        }

    }

    final class LegacyConfigAccessors {
        /**
         * Maps each legacy-controllable type to its ConfigMsg flag; EnumMap iterates in enum
         * declaration order.
         */
        private static final Map<SigType, Accessor> ACCESSORS;

        static {
            EnumMap<SigType, Accessor> map = new EnumMap<>(SigType.class);
            map.put(SigType.WIFI, new Accessor(ConfigMsg::setWifiDet, ConfigMsg::isWifiDet));
            map.put(SigType.DIG, new Accessor(ConfigMsg::setUavDet, ConfigMsg::isUavDet));
            ACCESSORS = Collections.unmodifiableMap(map);
        }

        private LegacyConfigAccessors() {
        }

        public static void applyTo(ConfigMsg cfg, Set<SigType> enabledTypes) {
            // Every mapped flag is written, so missing types are switched off: enabled = {WIFI}
            // sets wifiDet true and uavDet false. Types outside the map are ignored.
            ACCESSORS.forEach((type, accessor) -> accessor.setter.accept(cfg, enabledTypes.contains(type)));
        }

        public static Set<SigType> readFrom(ConfigMsg cfg) {
            // Inverse of applyTo: each set flag adds its type.
            Set<SigType> res = EnumSet.noneOf(SigType.class);
            ACCESSORS.forEach((type, accessor) -> {
                if (accessor.getter.test(cfg)) {
                    res.add(type);
                }
            });
            return res;
        }

        public static Set<SigType> supportedTypes() {
            return ACCESSORS.keySet();
        }

        /**
         * Pairs a flag's setter and getter so applyTo and readFrom use the same flag for each
         * type.
         */
        private static final class Accessor {
            final BiConsumer<ConfigMsg, Boolean> setter;
            final Predicate<ConfigMsg> getter;

            Accessor(BiConsumer<ConfigMsg, Boolean> setter, Predicate<ConfigMsg> getter) {
                this.setter = setter;
                this.getter = getter;
            }
        }
    }

    /**
     * Reports which types this strategy can toggle; both implementations answer synchronously.
     */
    void supported(Consumer<Set<SigType>> onSuccess, Consumer<String> onError);

}
