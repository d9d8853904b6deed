/*
 * Builds and rebuilds an Android preference tree for editing EW targets from messages sent by the
 * device. accept stores each incoming message in a field. A CONFIG_EW message always triggers
 * syncUpdateByEwConfig, and CONFIG or CONFIG_A7 trigger it once an EW config is held; it posts
 * updateByEwConfig to the main looper and merges overlapping requests. updateByEwConfig clears the
 * root category, then adds per-output tables, an optional warning, manual output switches, an
 * optional add entry and one category per target through addPrefByEwTarget. Each edit changes the
 * EwTarget objects inside config and hands config to fireChangedValue. targetByRange decides
 * whether targets are tied to frequency modes or edited as free ranges.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.views.SigTypeControlStrategy;
import ru.ixsatia.uavconfdetpojo.EwActivate;
import ru.ixsatia.uavconfdetpojo.EwState;
import ru.ixsatia.uavconfdetpojo.EwTarget;
import ru.ixsatia.uavconfdetpojo.HeadMode;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.ConfigA7Msg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigEwMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.EwHardwareMsg;
import ru.ixsatia.uavconfdetpojo.msg.EwOutputStatesMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigA7Msg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigEwMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetEwHardwareMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetEwOutputStatesMsg;
import ru.ixsatia.uavconfdetpojo.msg.GetSigTypesMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;
import ru.ixsatia.uavconfdetpojo.msg.SigTypesMsg;
import ru.ixsatia.uavconfdetpojo.msg.SwitchEwOutputMsg;

/**
 * Supplies the request and init messages it needs, then turns the replies into preferences. Every
 * preference it creates gets a fresh key from keyGen, so rebuilt trees never repeat a key.
 */
public class EwConfigurer extends DynMsgPreferencer {
    private static final String TAG = "UAV24";

    Context cx;
    PreferenceCategory main;
    /**
     * Only ever incremented, so a key such as "list12" is unique for the life of this object,
     * across all rebuilds.
     */
    AtomicInteger keyGen = new AtomicInteger(0);
    /**
     * Used by the add entry; each get() builds a new EwTarget, so added targets never share one
     * instance.
     */
    private final Supplier<EwTarget> defaultTarget = () -> new EwTarget(2350, 2550, SigType.FPV, 10, -85, 0, EwActivate.TIMEOUT, 20, 0, Map.of());
    /**
     * Stays null until a SIG_TYPES reply arrives; until then getEnabledSigTypes falls back to the
     * sig types read from the legacy config.
     */
    SigTypesMsg sigTypesMsg = null;

    /**
     * Null until the first CONFIG_EW reply; accept uses its presence to decide whether CONFIG and
     * CONFIG_A7 replies should rebuild the tree.
     */
    ConfigEwMsg config;
    ConfigMsg cfgMsg;
    ConfigA7Msg cfgA7Msg;
    EwHardwareMsg ewHard;
    EwOutputStatesMsg outStates;

    /**
     * True while a posted rebuild is running on the main thread; read and written only inside the
     * posted runnable.
     */
    AtomicBoolean updatingByEwConfig = new AtomicBoolean(false);
    /**
     * Records that at least one rebuild was requested while another was running; several such
     * requests collapse into a single replay.
     */
    AtomicBoolean needUpdateByEwConfig = new AtomicBoolean(false);
    /**
     * Shows text as a long Toast; used by checkCorrectFreq to report a rejected frequency.
     */
    Consumer<String> messager;

    protected synchronized void updateByEwConfig() {
        // Reads the field once, so the target map is built from a single config object even if
        // accept replaces the field meanwhile.
        final ConfigEwMsg CONFIG = this.config;

        final boolean targetByRange = targetByRange();

        // Maps each configured target to the sig types it can act on; its keys also decide which
        // output tables are built.
        Map<EwTarget, List<SigType>> targetsForOuts = new HashMap<>();

        if (CONFIG != null && CONFIG.getTargets() != null) {
            if (targetByRange) {
                for (EwTarget ewTarget : CONFIG.getTargets()) {
                    // The bounds are pulled in by 1 so a target whose edge sits exactly on a mode
                    // boundary still matches the mode holding its interior, e.g. 2350..2550 is
                    // looked up as 2351..2549.
                    var mMode = getMModeByFreq(
                            ewTarget.getFreqMin() + 1,
                            ewTarget.getFreqMax() - 1);
                    if (mMode.isPresent()) {
                        targetsForOuts.put(ewTarget, filterEnabledSigTypesByMasterMode(mMode.get()));
                    } else {
                        // A target that fits in no mode still gets an entry, with no sig types, so
                        // its output keeps a table.
                        targetsForOuts.put(ewTarget, new ArrayList<>());
                    }
                }

            } else {
                for (EwTarget ewTarget : CONFIG.getTargets()) {
                    targetsForOuts.put(ewTarget, filterEnabledSigTypesByEwTarget(ewTarget));
                }
            }
        }

        // Clears the previous tree; without this every rebuild would append a second copy of all
        // entries.
        main.removeAll();


        // Distinct output ids of the configured targets; one EwPrefTable is built per id.
        Set<Integer> outs = targetsForOuts.keySet()
                .stream()
                .map(t -> t.getEwOutId())
                .collect(Collectors.toSet());

        for (int outId : outs) {
            // Keeps only the map entries whose target sits on the current output.
            var onePddTarget = targetsForOuts.entrySet()
                    .stream()
                    .filter(e -> e.getKey().getEwOutId() == outId)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // The device's sig types sorted by ascending priority, handed to the table.
            var sigTypes = cfgMsg.getProto()
                    .getSigTypes()
                    .stream()
                    .sorted(Comparator.comparingInt(SigType::getPriority))
                    .collect(Collectors.toList());
            // The table gets a title only when targets use more than one output; with a single
            // output the title is null.
            var table = new EwPrefTable(cx, sigTypes, outs.size() > 1 ? S(R.string.output_pd, outId) : null);
            main.addPreference(table);
            table.setValue(onePddTarget, targetByRange);
        }

        // The warning appears only when the CONFIG_A7 reply is known, its head mode is not
        // EW_CONTROL and the protocol reports a headphone EW output. The manual switches below
        // refuse changes under this same condition.
        if (cfgA7Msg != null && cfgA7Msg.getIndHeadMode() != HeadMode.EW_CONTROL &&
                Proto.byConfig(cfgMsg).isHeadphoneEwOut()) {
            // Recolours every TextView in the row on each bind, because the row views are handed
            // in anew for each bind and a one-time colour would not last.
            var p = new Preference(cx) {
                @Override
                public void onBindViewHolder(PreferenceViewHolder holder) {
                    super.onBindViewHolder(holder);
                    settingViewByClass(holder.itemView, TextView.class, v -> {
                        if (v instanceof TextView tv) {
                            tv.setTextColor(0xFFFF8080);
                        }
                    });
                }
            };

            main.addPreference(p);

            p.setKey("warnPref" + keyGen.getAndIncrement());
            p.setTitle(S(R.string.warning_control_ew_not_active));
            p.setSummary(S(R.string.switch_out_phones_to_ew_control));
        }

        // One switch per reported output state. The " [out N]" suffix is added only when there are
        // at least two states, so a single switch keeps a plain title.
        if (outStates != null && !outStates.getOutStates().isEmpty()) {
            Function<Integer, String> outToSuffix;
            if (outStates.getOutStates().size() > 1) {
                outToSuffix = outN -> " [" + S(R.string.out) + " " + outN + "]";
            } else {
                outToSuffix = outN -> "";
            }

            for (int i = 0; i < outStates.getOutStates().size(); i++) {
                var outState = outStates.getOutStates().get(i);
                SwitchPreference p = createSwitch(S(R.string.turnon_ew_manual) +
                                outToSuffix.apply(outState.getId()),
                        S(R.string.manual_control_switching_ew),
                        outState.getState() == EwState.ON,
                        (bo) -> {
                            if (cfgA7Msg == null || cfgA7Msg.getIndHeadMode() == HeadMode.EW_CONTROL ||
                                    !Proto.byConfig(cfgMsg).isHeadphoneEwOut()) {

                                fireChangedValue(new SwitchEwOutputMsg(outState.getId(), bo, Map.of()));
                                return true;
                            } else {
                                MainActivity.toast(S(R.string.phones_not_in_ew_mode));
                                return false;
                            }

                        });
                main.addPreference(p);
                // Sets the checked state again now that the switch is part of main.
                p.setChecked(outState.getState() == EwState.ON);

            }
        }


        // The add entry exists only in free-range mode; in range mode targets are tied to
        // frequency modes.
        if (!targetByRange) {
            var pref = new Preference(cx);
            main.addPreference(pref);
            pref.setKey("addTarget" + keyGen.getAndIncrement());
            pref.setTitle(S(R.string.add));
            pref.setSummary(S(R.string.add_targer_for_ew));

            // Appends a default target and sends the whole config. The new target's category is
            // not added here and only shows once updateByEwConfig runs again.
            pref.setOnPreferenceClickListener(p -> {
                this.config.getTargets().add(defaultTarget.get());
                fireChangedValue(this.config);
                return true;
            });
        }

        // Builds one category per target from the config field, not from the CONFIG snapshot taken
        // above.
        for (EwTarget target : this.config.getTargets()) {
            addPrefByEwTarget(
                    target,
                    (p) -> main.addPreference(p),
                    (p) -> main.removePreference(p));
        }

    }

    /**
     * Posts to the main looper so the rebuild and both flags run on one thread. If two requests
     * arrive while a rebuild runs, both set needUpdateByEwConfig and only one replay follows.
     */
    protected void syncUpdateByEwConfig() {
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(() -> {
            // a request arriving during an update is replayed once the update finishes
            if (updatingByEwConfig.getAndSet(true)) {
                needUpdateByEwConfig.set(true);
                return;
            }

            try {
                this.updateByEwConfig();
            } catch (Throwable th) {
                // Errors are logged with their stack trace instead of being thrown, so the flag
                // reset below still runs and later requests are not locked out.
                Log.e(TAG, "ERROR: updateByEwConfig:" + th.getMessage());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                th.printStackTrace(new PrintStream(baos));
                Log.e(TAG, baos.toString());
            }

            updatingByEwConfig.set(false);

            if (needUpdateByEwConfig.getAndSet(false)) {
                // The replay is posted again rather than run inline, so it picks up whatever
                // fields are current by then.
                syncUpdateByEwConfig();
            }
        });
    }

    /**
     * Builds the category for one target, with editors that change the target in place and send
     * config. The category goes out through addConsumer before its children are added, and the
     * remove entry detaches it through removeConsumer.
     */
    protected void addPrefByEwTarget(EwTarget target,
                                     Consumer<Preference> addConsumer,
                                     Consumer<Preference> removeConsumer) {
        PreferenceCategory targetCat;
        targetCat = new PreferenceCategory(cx);
        targetCat.setLayoutResource(R.layout.custom_prefs_cat);

        // Same inward shift as in updateByEwConfig, so both places resolve the same mode for a
        // target.
        final float MARGIN = 1;

        boolean range = targetByRange();

        String targetCatTitle;
        int outsCount = getOutsCount();
        // Range mode titles the category with the localized name of the matching mode, or "?" if
        // none matches. Free mode uses "min-max", with an output suffix when there are at least
        // two outputs, e.g. 2350-2550 on output 1 of 2 gives "2350-2550 [out 1]" with "out"
        // localized.
        if (range) {
            targetCatTitle = getMModeByFreq(
                    target.getFreqMin() + MARGIN,
                    target.getFreqMax() - MARGIN)
                    .map(m -> MasterFreqModeData.getLocalizedViewName(m, cx))
                    .orElse("?");

            targetCatTitle = S(R.string.ew_target_on_ps, targetCatTitle);
        } else {

            targetCatTitle = String.format(Locale.ROOT, "%.0f-%.0f%s",
                    target.getFreqMin(),
                    target.getFreqMax(),
                    outsCount > 1 ? " [" + S(R.string.out) + " " + target.getEwOutId() + "]" : "");

            targetCatTitle = S(R.string.ew_target_ps, targetCatTitle);
        }
        targetCat.setTitle(targetCatTitle);
        targetCat.setKey("targetCat" + keyGen.getAndIncrement());
        addConsumer.accept(targetCat);


        // Frequency editors exist only in free-range mode; in range mode the bounds come from the
        // mode.
        if (!range) {
            var startFreq =
                    createEditText(S(R.string.start_freq), S(R.string.low_bound_diap_react_ew_cln_pf_mhz, target.getFreqMin()),
                            String.format(Locale.ROOT, "%.0f", target.getFreqMin()),
                            v -> {
                                // The start frequency must lie in some MasterFreqMode; otherwise
                                // checkCorrectFreq shows a toast and the change is refused, so the
                                // field keeps its old text.
                                try {
                                    var freq = Float.parseFloat(v.toString());
                                    if (!checkCorrectFreq(freq)) {
                                        return false;
                                    }
                                    target.setFreqMin(freq);
                                    fireChangedValue(config);
                                    return true;
                                } catch (NumberFormatException e) {
                                    return false;
                                }

                            });
            targetCat.addPreference(startFreq);


            var endFreq =
                    createEditText(S(R.string.end_freq), S(R.string.high_bound_diap_react_ew_cln_pf_mhz, target.getFreqMax()),
                            String.format(Locale.ROOT, "%.0f", target.getFreqMax()),
                            v -> {
                                try {
                                    target.setFreqMax(Float.parseFloat(v.toString()));
                                    fireChangedValue(config);
                                    return true;
                                } catch (NumberFormatException e) {
                                    return false;
                                }

                            });
            targetCat.addPreference(endFreq);
        }

        SigType validSigType = target.getSigType();

        String thisMMode = getMModeByFreq(
                target.getFreqMin() + MARGIN,
                target.getFreqMax() - MARGIN)
                .map(m -> MasterFreqModeData.getLocalizedViewName(m, cx))
                .orElse("?");
        // Sig type chooser. NONE and ALL are always offered; other types are hidden when the
        // device protocol lacks them, and BLOCK is always hidden.
        var sigTypePref = createListEnum(S(R.string.type_signal),
                SigTypeLabels.getLocalized(validSigType, cx),
                validSigType,
                SigType.class,
                sigType -> {
                    // hide types the device does not offer, and BLOCK
                    if (sigType != SigType.NONE && sigType != SigType.ALL) {
                        return !cfgMsg.getProto().getSigTypes().contains(sigType) || sigType == SigType.BLOCK;
                    }
                    return false;
                },
                (t1, t2) -> {
                    if (t1 == t2) {
                        return 0;
                    }
                    if (t1 == SigType.NONE) {
                        return -1;
                    }
                    if (t2 == SigType.NONE) {
                        return +1;
                    }
                    if (t1 == SigType.ALL) {
                        return +1;
                    }
                    if (t2 == SigType.ALL) {
                        return -1;
                    }

                    return Integer.compare(t1.getPriority(), t2.getPriority());

                }, t -> SigTypeLabels.getLocalized(t, cx),
                newSigType -> {
                    // Only a non-null selection is stored and sent.
                    if (newSigType != null) {
                        target.setSigType(newSigType);
                        fireChangedValue(config);
                    }
                });
        targetCat.addPreference(sigTypePref);
        // The value is the enum name, matching the entry values that createListEnum builds.
        sigTypePref.setValue(target.getSigType().name());

        // Each seek bar writes straight to the target and sends config. Its bounds are the min and
        // max passed here, e.g. -100..-85 for the level.
        var EwLvl = createSeek(S(R.string.level), S(R.string.minimal_level_signal_for_turnon_ew),
                target.getLvlOver(), -100, -85,
                v -> {
                    target.setLvlOver(v);
                    fireChangedValue(config);
                });
        targetCat.addPreference(EwLvl);
        EwLvl.setValue(target.getLvlOver());

        var timeSearch = createSeek(S(R.string.time_detection), S(R.string.time_that_signal_must_be_detect_in_sec),
                target.getTimeSecOfDetect(), 2, 30,
                v -> {
                    target.setTimeSecOfDetect(v);
                    fireChangedValue(config);
                });
        targetCat.addPreference(timeSearch);
        timeSearch.setValue(target.getTimeSecOfDetect());

        var timeout = createSeek(S(R.string.time_activation), S(R.string.time_exposure_ew_sec),
                target.getTimeout(), 10, 180,
                v -> {
                    target.setTimeout(v);
                    fireChangedValue(config);
                });
        targetCat.addPreference(timeout);
        timeout.setValue(target.getTimeout());

        // The output chooser appears only when the hardware reports at least two outputs; its
        // choices are the indices 0 to outsCount-1.
        if (outsCount > 1) {
            var out = createListObjs(S(R.string.output_ew), cx.getString(R.string.select_out_for_target_ew),
                    0, IntStream.range(0, outsCount).mapToObj(Integer::valueOf).collect(Collectors.toList()),
                    n -> S(R.string.output_pd, n),
                    i -> {
                        target.setEwOutId(i);
                        fireChangedValue(config);
                    });
            targetCat.addPreference(out);
            // Selects the entry for the target's output using createListObjs's "key_index" format,
            // e.g. key "list7" with output 2 gives "list7_2". An id with no matching entry selects
            // nothing.
            out.setValue(out.getKey() + "_" + target.getEwOutId());
        }

        // Unlike add, removal also detaches the category at once through removeConsumer, besides
        // dropping the target from config and sending it.
        if (!range) {
            Preference removePref = new Preference(cx);
            removePref.setKey("removeTarget" + keyGen.getAndIncrement());
            removePref.setTitle(S(R.string.remove_ps, targetCatTitle));
            removePref.setOnPreferenceClickListener(pref -> {
                config.getTargets().remove(target);
                fireChangedValue(config);
                removeConsumer.accept(targetCat);
                return true;
            });
            targetCat.addPreference(removePref);
        }
    }

    /**
     * The Boolean returned by onSet decides whether EditTextPreference keeps the new text; false
     * leaves the old text.
     */
    public Preference createEditText(String title, String desc, String defaultValue, Function<Object, Boolean> onSet) {
        EditTextPreference editText = new EditTextPreference(cx);
        editText.setKey("editText" + keyGen.getAndIncrement());
        editText.setTitle(title);
        editText.setSummary(desc);
        editText.setText(defaultValue);
        editText.setOnPreferenceChangeListener((p, v) -> onSet.apply(v));
        return editText;
    }

    /**
     * Builds a list of enum constants ordered by sortBy, leaving out those that disabled accepts.
     * Entry values are the constant names and labels come from labels.
     */
    public <T extends Enum> ListPreference createListEnum(String title,
                                                          String desc,
                                                          T defaultValue,
                                                          Class<T> enumClass,
                                                          Predicate<T> disabled,
                                                          Comparator<T> sortBy,
                                                          Function<T, String> labels,
                                                          Consumer<T> onSelect) {
        List<T> enums = Arrays.stream(enumClass.getEnumConstants())
                .sorted(sortBy)
                .collect(Collectors.toList());

        ListPreference listPref = new ListPreference(cx);
        listPref.setTitle(title);
        listPref.setSummary(desc);
        listPref.setKey("list" + keyGen.getAndIncrement());
        // The default is stored by name, or as null when none is given.
        listPref.setValue(defaultValue == null ? null : defaultValue.name());
        List<String> entryValues = new ArrayList<>();
        List<String> entries = new ArrayList<>();

        for (T oneEnum : enums) {
            if (disabled.test(oneEnum)) {
                continue;
            }
            entryValues.add(oneEnum.name());
            entries.add(labels.apply(oneEnum));
        }

        listPref.setEntryValues(entryValues.toArray(new String[0]));
        listPref.setEntries(entries.toArray(new String[0]));
        // Finds the constant whose name equals the chosen value and passes it to onSelect. A name
        // that matches none is logged and refused.
        listPref.setOnPreferenceChangeListener((p, v) -> {
            for (T oneEnum : enums) {
                if (oneEnum.name().equals(v.toString())) {
                    onSelect.accept(oneEnum);
                    return true;
                }
            }
            Log.w(TAG, "SigType: " + v + " not found!");
            return false;
        });


        return listPref;
    }


    /**
     * Builds a list over arbitrary objects. Each entry value is the key plus "_" and the object's
     * index, so values stay unique per list and map back to objs by position.
     */
    public <T> ListPreference createListObjs(String title,
                                             String desc,
                                             T defaultValue,
                                             List<T> objs,
                                             Function<T, String> labels,
                                             Consumer<T> onSelect) {
        ListPreference listPref = new ListPreference(cx);
        String key = "list" + keyGen.getAndIncrement();
        listPref.setTitle(title);
        listPref.setSummary(desc);
        listPref.setKey(key);
        // A default that is null or not in objs leaves the list without a value; otherwise the
        // first index of the default is used.
        listPref.setValue(defaultValue == null || !objs.contains(defaultValue) ? null : key + "_" + objs.indexOf(defaultValue));

        List<String> entryValues = new ArrayList<>();
        List<String> entries = new ArrayList<>();

        for (int i = 0; i < objs.size(); i++) {
            entryValues.add(key + "_" + i);
            entries.add(labels.apply(objs.get(i)));
        }

        listPref.setEntryValues(entryValues.toArray(new String[0]));
        listPref.setEntries(entries.toArray(new String[0]));
        // Takes the text after the last "_" as the index, e.g. "list5_2" splits into "list5" and
        // "2" and selects objs.get(2). Non-numeric or too-large indices refuse the change.
        listPref.setOnPreferenceChangeListener((p, v) -> {
            var sp = v.toString().split("_");
            if (sp.length == 0) {
                return false;
            }

            int idx;
            try {
                idx = Integer.parseInt(sp[sp.length - 1]);
            } catch (NumberFormatException e) {
                return false;
            }

            if (idx >= objs.size()) {
                return false;
            }

            onSelect.accept(objs.get(idx));
            return true;
        });


        return listPref;
    }


    /**
     * Wraps a Consumer as a handler that always accepts the change.
     */
    public SwitchPreference createSwitch(String title, String desc, boolean defaultValue, Consumer<Boolean> onSelect) {
        return createSwitch(title, desc, defaultValue, bo -> {
            onSelect.accept(bo);
            return true;
        });
    }

    /**
     * The Boolean returned by onSelect decides whether the switch keeps its new state.
     */
    public SwitchPreference createSwitch(String title, String desc, boolean defaultValue, Function<Boolean, Boolean> onSelect) {

        SwitchPreference sv = new SwitchPreference(cx);
        sv.setTitle(title);
        sv.setSummary(desc);
        sv.setKey("switch" + keyGen.getAndIncrement());
        sv.setChecked(defaultValue);
        sv.setOnPreferenceChangeListener((p, v) -> {
            if (!(v instanceof Boolean)) {
                Log.w(TAG, "Switch bad change value: " + v);
            }
            return onSelect.apply((Boolean) v);
        });
        return sv;
    }

    /**
     * The listener unboxes the new value to int and always accepts it.
     */
    public SeekBarPreference createSeek(String title, String desc, int defaultValue, int min, int max, Consumer<Integer> action) {
        SeekBarPreference seek = new SeekBarPreference(cx);
        seek.setKey("seek" + keyGen.getAndIncrement());
        seek.setTitle(title);
        seek.setSummary(desc);
        seek.setMin(min);
        seek.setMax(max);
        seek.setValue(defaultValue);
        seek.setShowSeekBarValue(true);
        seek.setOnPreferenceChangeListener((p, v) -> {
            action.accept((int) v);
            return true;
        });
        return seek;
    }

    /**
     * Creates the root category that getRootPreference returns and that every rebuild clears and
     * refills.
     */
    public EwConfigurer(Context cx) throws NoSuchAlgorithmException {
        super(cx);
        this.cx = cx;

        messager = (str) -> {
            Toast.makeText(cx, str, Toast.LENGTH_LONG).show();
        };
        main = new PreferenceCategory(cx);
        main.setTitle(S(R.string.config_control_ew));
        main.setLayoutResource(R.layout.custom_prefs_cat);
    }

    /**
     * Active only for devices whose protocol supports CONFIG_EW messages.
     */
    @Override
    public boolean isSupported(Proto proto) {
        return proto.supported(MsgType.CONFIG_EW);
    }

    @Override
    public List<Map.Entry<Msg, MsgType>> getRequestMessages() {
        return List.of(
                Map.entry(new GetSigTypesMsg(), MsgType.SIG_TYPES),
                Map.entry(new GetEwOutputStatesMsg(), MsgType.EW_OUTPUT_STATES),
                Map.entry(new GetConfigMsg(), MsgType.CONFIG),
                Map.entry(new GetConfigA7Msg(), MsgType.CONFIG_A7),
                Map.entry(new GetConfigEwMsg(), MsgType.CONFIG_EW));
    }

    @Override
    public List<Map.Entry<Msg, MsgType>> getInitMessages() {
        return List.of(
                Map.entry(new GetEwHardwareMsg(), MsgType.EW_HARDWARE));
    }


    @Override
    public Preference getRootPreference() {
        return main;
    }

    @Override
    public void accept(Msg msg) {
        switch (msg.getType()) {
            case CONFIG: {
                this.cfgMsg = (ConfigMsg) msg;
                if (config != null) {
                    syncUpdateByEwConfig();
                }
                return;
            }
            case CONFIG_A7: {
                this.cfgA7Msg = (ConfigA7Msg) msg;
                if (config != null) {
                    syncUpdateByEwConfig();
                }
                return;
            }
            case CONFIG_EW: {
                this.config = (ConfigEwMsg) msg;
                syncUpdateByEwConfig();
                return;
            }
            case EW_HARDWARE: {
                this.ewHard = (EwHardwareMsg) msg;
                return;
            }
            case SIG_TYPES: {
                this.sigTypesMsg = (SigTypesMsg) msg;
                Log.d("EW", "accept - enabled sig types: " + sigTypesMsg.getTypes());
                return;
            }
            case EW_OUTPUT_STATES: {
                this.outStates = (EwOutputStatesMsg) msg;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Checks against every MasterFreqMode, not only the device's own modes. Shows a toast naming
     * the frequency when no mode contains it.
     */
    public boolean checkCorrectFreq(float freq) {
        boolean enabled = Arrays.stream(MasterFreqMode.values())
                .anyMatch(m -> m.freqInRange(freq));
        if (!enabled) {
            messager.accept(S(R.string.frequency_pf_mhz_out_diap, freq));
        }
        return enabled;
    }

    /**
     * Uses the current fields as inputs to the static version.
     */
    protected List<SigType> filterEnabledSigTypesByMasterMode(MasterFreqMode masterMode) {
        return filterEnabledSigTypesByMasterMode(masterMode, config, cfgMsg, cfgA7Msg, sigTypesMsg);
    }

    /**
     * Without a SIG_TYPES reply, the enabled types are the legacy set read from cfgMsg with FPV
     * added, copied into an unmodifiable list. Otherwise the reply's list is returned.
     */
    protected static List<SigType> getEnabledSigTypes(ConfigMsg cfgMsg, SigTypesMsg sigTypesMsg0) {
        final List<SigType> enabledSigTypes;
        if (sigTypesMsg0 == null) {
            Set<SigType> oldEnabledSigTypes = SigTypeControlStrategy.LegacyConfigAccessors.readFrom(cfgMsg);
            oldEnabledSigTypes.add(SigType.FPV);
            enabledSigTypes = List.copyOf(oldEnabledSigTypes);
        } else {
            enabledSigTypes = sigTypesMsg0.getTypes();
        }

        return enabledSigTypes;
    }

    /**
     * A target belongs to the mode when its minimum frequency lies in the mode's range; its
     * maximum is not checked.
     */
    protected static List<SigType> getMasterModeSigTypesFromEwConfig(ConfigEwMsg ewConfig, MasterFreqMode currentMasterMode) {
        return ewConfig.getTargets()
                .stream()
                .filter(t -> currentMasterMode.freqInRange(t.getFreqMin()))
                .map(EwTarget::getSigType)
                .collect(Collectors.toList());
    }

    /**
     * Returns nothing when none of the mode's sub-modes appear in cfgMsg's ranges. When one of the
     * mode's targets has ALL, all enabled types are returned; otherwise only enabled types some
     * target names, in enabled order. E.g. enabled FPV and BLOCK with targets FPV gives FPV; with
     * a target ALL it gives both.
     */
    protected static List<SigType> filterEnabledSigTypesByMasterMode(MasterFreqMode masterMode,
                                                                     ConfigEwMsg ewConfig,
                                                                     ConfigMsg cfgMsg,
                                                                     ConfigA7Msg cfgA7Msg,
                                                                     SigTypesMsg sigTypesMsg) {
        if (Arrays.stream(masterMode.getModes())
                .noneMatch(m -> cfgMsg.getRanges().contains(m))) {
            return Collections.emptyList();
        }

        List<SigType> ewSigTypes = getMasterModeSigTypesFromEwConfig(ewConfig, masterMode);
        List<SigType> enabledSigTypes = getEnabledSigTypes(cfgMsg, sigTypesMsg);


        if (ewSigTypes.contains(SigType.ALL)) {
            return enabledSigTypes;
        }

        return enabledSigTypes.stream()
                .filter(ewSigTypes::contains)
                .collect(Collectors.toList());
    }

    /**
     * A detect type maps to itself and ALL to every detect type; NONE or any other non-detect type
     * maps to an empty list. Lists are mutable.
     */
    private static List<SigType> ewTargetSigTypeToList(SigType sigType) {
        if (sigType.isDetect()) {
            return listof(sigType);
        } else if (sigType == SigType.ALL) {
            return new ArrayList<>(SigType.detectTypes());
        }

        return listof();
    }

    /**
     * Without cfgMsg the target's own type list is returned unfiltered; otherwise it is narrowed
     * to the enabled types, in enabled order.
     */
    protected static List<SigType> filterEnabledSigTypesByEwTarget(EwTarget ewTarget,
                                                                   ConfigMsg cfgMsg,
                                                                   SigTypesMsg sigTypesMsg) {

        List<SigType> ewSigTypes = ewTargetSigTypeToList(ewTarget.getSigType());
        if (cfgMsg == null) {
            return ewSigTypes;
        }

        return getEnabledSigTypes(cfgMsg, sigTypesMsg)
                .stream()
                .filter(ewSigTypes::contains)
                .collect(Collectors.toList());
    }

    protected List<SigType> filterEnabledSigTypesByEwTarget(EwTarget ewTarget) {
        return filterEnabledSigTypesByEwTarget(ewTarget, cfgMsg, sigTypesMsg);
    }

    /**
     * Without cfgMsg every MasterFreqMode is tried; otherwise only the protocol's modes. The first
     * mode in array order that contains both frequencies wins.
     */
    private Optional<MasterFreqMode> getMModeByFreq(float freqMin, float freqMax) {
        final MasterFreqMode[] modes;
        if (cfgMsg == null) {
            modes = MasterFreqMode.values();
        } else {
            modes = Proto.byConfig(cfgMsg).getMasterModes();
        }

        for (MasterFreqMode m : modes) {
            if (m.freqInRange(freqMin) && m.freqInRange(freqMax)) {
                return Optional.of(m);
            }
        }
        return Optional.empty();
    }

    private float getFreqByMMode(MasterFreqMode mMode) {
        // a frequency just inside the widest range of the master mode
        return mMode.getMaxRangeFreqMode().getMinFreq() + 1;
    }

    private static void logViewLayout(View v, String shift) {
        Log.d(TAG, shift + v.getClass().getSimpleName());

        if (v instanceof ViewGroup g) {
            int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                logViewLayout(g.getChildAt(i), shift + "    ");
            }
        }
    }

    /**
     * Walks the tree depth-first and calls consumer on a view before its children.
     * isAssignableFrom also matches subclasses, so any subclass of TextView in the row is
     * recoloured as well.
     */
    private static void settingViewByClass(View v, Class<? extends View> classView, Consumer<View> consumer) {
        if (classView.isAssignableFrom(v.getClass())) {
            consumer.accept(v);
        }

        if (v instanceof ViewGroup vg) {
            for (int i = 0; i < vg.getChildCount(); i++) {
                settingViewByClass(vg.getChildAt(i), classView, consumer);
            }
        }
    }

    private static int getOutsCount(EwHardwareMsg ewHard) {
        return ewHard.getOuts().size();
    }

    /**
     * Reports zero outputs until the EW_HARDWARE reply arrives, which hides the output chooser and
     * output suffixes.
     */
    private int getOutsCount() {
        return ewHard == null ? 0 : getOutsCount(ewHard);
    }

    /**
     * Defaults to range mode while the config or its protocol is missing.
     */
    private boolean targetByRange() {
        return cfgMsg == null || cfgMsg.getProto() == null || cfgMsg.getProto().ewTargetsByFreqRange();
    }

    /**
     * Formats a string resource with the given arguments through the Context.
     */
    private String S(int stringId, Object... args) {
        return cx.getString(stringId, args);
    }

    /**
     * Returns a mutable ArrayList; List.of rejects null elements, so objs must not hold null.
     */
    private static <TL> List<TL> listof(TL...objs) {
        return new ArrayList<>(List.of(objs));
    }

}
