/*
 * Builds a vertical list of on/off switches, one per SigType, and reports each user toggle to a
 * single listener. setSigTypes rebuilds the child views and the EnumMap that links each type to
 * its switch, using the configurable factory and label provider. getEnabledTypes and
 * setEnabledTypes read and write checked states through that map. While setEnabledTypes applies
 * outside state, the applyingState flag stops the listener from firing, so programmatic changes
 * are not reported as user changes. The factory must be set before setSigTypes, because only
 * labels are reapplied to switches that already exist.
 */
package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import ru.ixsatia.uavconfdetector.utils.SigTypeLabels;
import ru.ixsatia.uavconfdetpojo.SigType;

public class SigTypeSwitchPanel extends LinearLayout {

    /**
     * The EnumMap iterates in SigType declaration order, not in the order passed to setSigTypes.
     * It is empty until setSigTypes runs, so the getters and setters below do nothing before then.
     */
    private final Map<SigType, CompoundButton> switches = new EnumMap<>(SigType.class);
    /**
     * The default factory ignores the SigType and always returns a plain Material switch.
     */
    private SwitchFactory factory = (context, st) -> new SwitchMaterial(context);
    private BiFunction<Context, SigType, CharSequence> labelProvider =
            (context, st) -> SigTypeLabels.getLocalized(st, context);

    private OnStateChangedListener listener;
    /**
     * True only inside setEnabledTypes. Each switch's change listener checks it to drop callbacks
     * caused by programmatic setChecked.
     */
    private boolean applyingState = false;

    public interface SwitchFactory {
        CompoundButton create(Context ctx, SigType type);
    }

    public interface OnStateChangedListener {
        void onChanged(SigType type, boolean enabled);
    }

    public SigTypeSwitchPanel(Context context) {
        this(context, null);
    }

    public SigTypeSwitchPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setSwitchFactory(SwitchFactory factory) {
        this.factory = factory;
    }

    public void setLabelProvider(BiFunction<Context, SigType, CharSequence> provider) {
        this.labelProvider = provider;
        // если список уже построен, обновим подписи «на лету»
        for (Map.Entry<SigType, CompoundButton> e : switches.entrySet()) {
            // The provider must not be null, since it is applied at once to every existing switch
            // and again in each later setSigTypes.
            e.getValue().setText(provider.apply(getContext(), e.getKey()));
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener l) {
        this.listener = l;
    }

    /**
     * Пересоздаёт набор переключателей под доступные типы.
     */
    public void setSigTypes(List<SigType> types) {
        // Views and map are both cleared, so a repeated call replaces the switches instead of
        // appending. A duplicate type in the list adds two switches, but the map keeps only the
        // last one.
        removeAllViews();
        switches.clear();
        for (final SigType t : types) {
            CompoundButton sw = factory.create(getContext(), t);
            if (sw == null) {
                throw new IllegalStateException("Factory returned null for " + t);
            }
            sw.setText(labelProvider.apply(getContext(), t));
            // The tag lets code that holds only the view recover its SigType.
            sw.setTag(t);
            // The lambda captures the final loop variable t, so each switch reports its own type.
            sw.setOnCheckedChangeListener((button, isChecked) -> {
                if (applyingState) return;
                if (listener != null) {
                    listener.onChanged(t, isChecked);
                }
            });
            addView(sw);
            switches.put(t, sw);
        }
    }

    /**
     * Типы, чьи переключатели сейчас включены.
     */
    public Set<SigType> getEnabledTypes() {
        // Returns a new set, so changing it does not touch the switches.
        Set<SigType> res = EnumSet.noneOf(SigType.class);
        for (Map.Entry<SigType, CompoundButton> e : switches.entrySet()) {
            if (e.getValue().isChecked()) res.add(e.getKey());
        }
        return res;
    }

    /**
     * Применяет внешние данные (например, из конфигурации).
     */
    public void setEnabledTypes(Collection<SigType> enabled) {
        // Types in the argument that have no switch are ignored. Every shown type that is absent
        // from it is unchecked, so an empty collection unchecks all switches.
        Set<SigType> set = EnumSet.noneOf(SigType.class);
        set.addAll(enabled);
        applyingState = true;
        // The finally block resets the flag even if a switch throws. Otherwise every later user
        // toggle would be silently dropped.
        try {
            for (Map.Entry<SigType, CompoundButton> e : switches.entrySet()) {
                e.getValue().setChecked(set.contains(e.getKey()));
            }
        } finally {
            applyingState = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling a LinearLayout does not disable its children, so each switch is set
        // explicitly.
        for (CompoundButton sw : switches.values()) sw.setEnabled(enabled);
    }
}
