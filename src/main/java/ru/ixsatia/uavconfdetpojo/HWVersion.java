/*
 * Holds a fixed catalogue of hardware revisions. Each enum constant owns an array of Assembly
 * records, and each record pairs a device name and hardware version with a boot version, a
 * firmware version, a free-text note and a Proto value. Nothing is computed here; the data is
 * built once when the enum class is initialized. Callers reach it through a named constant or
 * values(), then call getAssemlies(). The arrays are the only state, and everyone reading the same
 * constant shares them.
 */
package ru.ixsatia.uavconfdetpojo;

import ru.ixsatia.uavconfdetpojo.msg.Proto;

/**
 * Each constant's name is its entries' hwVers with the dots turned into underscores; for example,
 * HW_8_2_10 holds entries whose hwVers is 8.2.10. Version strings are not all three-part, as
 * HW_7_10 with 7.10 shows, so code that splits them must not assume a fixed number of components.
 */
public enum HWVersion {

    /**
     * Entries in one constant share hwVers but may differ in bootVers, fwVers and Proto. Code that
     * needs the boot version or protocol must read it from the matching Assembly, not from the
     * constant.
     */
    HW_6_1_0( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A6", "6.1.0", "3.0.6", "6.1.25", "не откл. питание", Proto.A6),
            new HWVersion.Assembly("A6", "6.1.0", "3.0.6", "6.1.26", "изменен алгоритм ИИ", Proto.A6),
    }),

    HW_6_2_0(new HWVersion.Assembly[]{
            new HWVersion.Assembly("A6", "6.2.0", "3.0.6", "6.2.25", "", Proto.A6),
            new HWVersion.Assembly("A6", "6.2.0", "3.0.6", "6.2.26", "изменен алгоритм ИИ", Proto.A6),
            new HWVersion.Assembly("A6", "6.2.0", "3.0.6", "6.2.27", "LTE исключен из типа DIG", Proto.A6),
    }),

    HW_6_3_0( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A6 стационарный", "6.3.0", "3.0.6", "6.3.25", "вкл. при подаче питания", Proto.A6),
            new HWVersion.Assembly("A6 стационарный", "6.3.0", "3.0.6", "6.3.26", "изменен алгоритм ИИ", Proto.A6),

    }),

    HW_7_1_0( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A7", "7.1.0", "7.0.5", "7.1.20", "", Proto.A7EWL),
            new HWVersion.Assembly("A7", "7.1.0", "7.0.5", "7.1.21", "изменен алгоритм ИИ на аналогичный Черепахе, изменена последовательность сохранения параметров при получении от внешнего устройства", Proto.A7EWL),
    }),

    HW_7_3_0( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A7 стационарный", "7.3.0", "7.0.5", "7.3.21", "", Proto.A7EWL),

    }),

    HW_7_10(new HWVersion.Assembly[]{
            new HWVersion.Assembly("Пульт черепаха Автомобильный РЭБ", "7.10", "3.1.2", "7.10.29", "", Proto.A7TT),

    }),


    HW_7_20( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A7 черепаха Автомобильный РЭБ", "7.20", "7.1.22", "7.20.29", "вкл. при подаче питания", Proto.A7TT),
            new HWVersion.Assembly("A7 черепаха Автомобильный РЭБ", "7.20", "7.1.23", "7.20.30", "вкл. при подаче питания Добавлена подтяжка выводов кнопок вниз для исключения произвольного запуска режима загрузки", Proto.A7TT),
            new HWVersion.Assembly("A7 черепаха Автомобильный РЭБ", "7.20", "7.1.23", "7.20.31", "изменена последовательность сохранения параметров при получении от внешнего устройства", Proto.A7TT),
            new HWVersion.Assembly("A7 черепаха Автомобильный РЭБ", "7.20", "7.1.23", "7.20.32", "алгоритм включения РЭБ при интерференции", Proto.A7TT),
    }),


    /**
     * Most entries here use Proto.A8E, but some firmware versions use a different value, such as
     * 8.0.43 with A8EF. The protocol therefore follows the individual firmware entry.
     */
    HW_8_0_3( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.26", "", Proto.A8E),
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.27", "исправлена ошибка переполнения rssi при высоком уровне сигнала", Proto.A8E),
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.28", "исправлена ошибка установки диапазонов 12 и 24 в EXT по умолчанию из меню", Proto.A8E),
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.29", "добавлено автоопределение размера архива", Proto.A8E),
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.30", "исправлено сохранение номера экрана при выключении, добавлен вывод серийного номера при включении, добавлен сброс маски и ослабления при установке заводских настроек из меню", Proto.A6),
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.32", "исправлена индикация в режиме машины времени", Proto.A8E),
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.33", "уменьшена скорость USB до 12 Мб/с", Proto.A8E),
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.34", "добавлен перерасчет частот после заводских установок из меню", Proto.A8E),
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.35", "Изменен алгоритм включения РЭБ", Proto.A8E),
            new HWVersion.Assembly("A8", "8.0.3", "8.0.9", "8.0.43", "Добавлено точное измерение частоты", Proto.A8EF),
    }),

    /**
     * The firmware numbers do not all start with the hardware prefix: 8.0.38 and 8.0.39 sit beside
     * 8.1.40, and the last entry moves the boot version to 8.0.11. So fwVers cannot be derived
     * from hwVers.
     */
    HW_8_1_0( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A8", "8.1.0", "8.0.10", "8.0.38", "Версия с расширенным частотным диапазоном до 8ГГц, у загрузчика уменьшена скорость до 12 МБит/с", Proto.A8EE),
            new HWVersion.Assembly("A8", "8.1.0", "8.0.10", "8.0.39", "Добавлено управление фильтром ПЧ", Proto.A8EE),
            new HWVersion.Assembly("A8", "8.1.0", "8.0.10", "8.1.40", "Исправлен алгоритм обработки конфигурации включения РЭБ", Proto.A8EE),
            new HWVersion.Assembly("A8", "8.1.0", "8.0.10", "8.1.41", "Точное измерение частоты, непрерывный массив для результатов сканирования", Proto.A8EEF),
            new HWVersion.Assembly("A8", "8.1.0", "8.0.10", "8.1.42", "Добавлен скрипт включения оптимизации, актуализирована передача данных на внешнее устройство при изменении через меню", Proto.A8EEF),
            new HWVersion.Assembly("A8", "8.1.0", "8.0.11", "8.1.43", "Убрана повторная инициализация блютуз при выходе из меню, в загрузчике исправлен адрес чтения FWVERSION", Proto.A8EEF),
    }),

    /**
     * Two device names share this hardware version, and fwVers 8.20.35 appears once for each, so
     * fwVers alone does not pick a single entry here; pairing it with name does. Entries are
     * grouped by name, not sorted by firmware number.
     */
    HW_8_2_0( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A8 черепаха Автомобильный РЭБ", "8.2.0", "8.2.9", "8.20.26", "вкл. при подаче питания", Proto.A8TT),
            new HWVersion.Assembly("A8 черепаха Автомобильный РЭБ", "8.2.0", "8.2.9", "8.20.27", "вкл. при подаче питания, исправлена ошибка переполнения rssi при высоком уровне сигнала", Proto.A8TT),
            new HWVersion.Assembly("A8 черепаха Автомобильный РЭБ", "8.2.0", "8.2.9", "8.20.35", "Изменен алгоритм включения РЭБ", Proto.A8TT),
            new HWVersion.Assembly("A8 черепаха Автомобильный РЭБ", "8.2.0", "8.2.9", "8.20.40", "Добавлен скрипт включения оптимизации", Proto.A8TT),
            new HWVersion.Assembly("A8 бортовая — с внешним питанием", "8.2.0", "8.2.9", "8.20.30", "С 0 дБ добавочным ослаблением", Proto.A8BGA),
            new HWVersion.Assembly("A8 бортовая — с внешним питанием", "8.2.0", "8.2.9", "8.26.30", "С 6 дБ добавочным ослаблением", Proto.A8BGA),
            new HWVersion.Assembly("A8 бортовая — с внешним питанием", "8.2.0", "8.2.9", "8.20.32", "добавлена блокировка частот от внешнего устройства", Proto.A8BGA),
            new HWVersion.Assembly("A8 бортовая — с внешним питанием", "8.2.0", "8.2.9", "8.20.33", "уменьшена скорость USB до 12 Мб/с", Proto.A8BGA),
            new HWVersion.Assembly("A8 бортовая — с внешним питанием", "8.2.0", "8.2.9", "8.20.34", "добавлен перерасчет частот после заводских установок из меню", Proto.A8BGA),
            new HWVersion.Assembly("A8 бортовая — с внешним питанием", "8.2.0", "8.2.9", "8.20.35", "Для 1200 включается узкий фильтр", Proto.A8BGA),
    }),

    /**
     * fwVers 8.20.40 also appears under HW_8_2_0 with the same name. A search across all constants
     * by firmware version alone can therefore match more than one Assembly.
     */
    HW_8_20_1( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A8 черепаха Автомобильный РЭБ", "8.20.1", "8.2.10", "8.20.40", "в загрузчике исправлен адрес чтения версии основной прошивки", Proto.A8TT),
    }),

    HW_8_21_1( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A8 автомобильный для СПБ без пульта", "8.21.1", "8.2.10", "8.21.40", "начальная версия ПО без пульта", Proto.A8TTSPB),
    }),


    HW_8_2_10( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A8 бортовая — с внешним питанием", "8.2.10", "8.2.10", "8.20.38", "Версия с расширенным частотным диапазоном до 8ГГц, у загрузчика уменьшена скорость до 12 МБит/с", Proto.A8BEE),
            new HWVersion.Assembly("A8 бортовая — с внешним питанием", "8.2.10", "8.2.10", "8.40.44", "Включена оптимизация", Proto.A8BEE),
    }),

    HW_8_3_0( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A8 стационарный", "8.3.0", "8.3.9", "8.30.32", "добавлена блокировка частот от внешнего устройства", Proto.A8E),
            new HWVersion.Assembly("A8 стационарный", "8.3.0", "8.3.9", "8.30.33", "уменьшена скорость USB до 12 Мб/с", Proto.A8E),
    }),

    HW_8_3_1( new HWVersion.Assembly[]{
            new HWVersion.Assembly("A8 стационарный", "8.3.1", "8.3.10", "8.30.38", "Версия с расширенным частотным диапазоном до 8ГГц, у загрузчика уменьшена скорость до 12 МБит/с", Proto.A8EE),
    }),


    /**
     * The semicolon closes the constant list and is required because members follow. The trailing
     * commas inside the array initializers are legal Java and add no extra element.
     */
    ;

    /**
     * The six components are the whole state of an entry. about may be an empty string, so code
     * that shows it should handle that case.
     */
    public record Assembly(String name, String hwVers, String bootVers, String fwVers, String about, Proto proto) {

        /**
         * Explicit canonical constructor that assigns each component unchanged, as the implicit
         * one would. It validates nothing, so null arguments are stored as given.
         */
        public Assembly(String name, String hwVers, String bootVers, String fwVers, String about, Proto proto) {
            this.name = name;
            this.hwVers = hwVers;
            this.bootVers = bootVers;
            this.fwVers = fwVers;
            this.about = about;
            this.proto = proto;
        }


        /**
         * These accessors restate the ones a record generates implicitly and return the stored
         * references as they are.
         */
        public Proto proto() {
            return proto;
        }


        public String about() { return about; }

        public String hwVers() {
            return hwVers;
        }

        public String bootVers() {
            return bootVers;
        }

        public String fwVers() {
            return fwVers;
        }

        public String name() {
            return name;
        }

    }

    /**
     * Runs once per constant during enum class initialization and keeps the given array reference
     * rather than a copy.
     */
    HWVersion(Assembly[] assemlies ){
        this.assemlies = assemlies;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes what every later
     * caller of this constant sees. Copy it first if it must be modified.
     */
    public Assembly[] getAssemlies() {
        return assemlies;
    }


    /**
     * Package-private and not final, so code in the same package can replace a constant's array.
     * In the code here only the constructor sets it.
     */
    Assembly[] assemlies;

}
