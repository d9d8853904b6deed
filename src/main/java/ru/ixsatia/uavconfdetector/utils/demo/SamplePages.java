/*
 * Provides three demo page types that each implement BasePage by splitting work in two: createView
 * builds an empty, styled view tree from the parent's context, and bindView later writes this
 * page's own values into a view of that shape. The tree depends only on the class and never on
 * constructor arguments. For that reason getViewType returns the canonical class name, and a view
 * made by one instance can be passed to bindView of any other instance of the same class. Views
 * built by IconPage and ColorPage are found again in bindView through string tags rather than
 * through kept references.
 */
package ru.ixsatia.uavconfdetector.utils.demo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ixsatia.uavconfdetector.utils.BasePage;

/**
 * Пример набора готовых страниц.
 */
public final class SamplePages {

    /**
     * Private constructor: the class only groups the nested page types and is never instantiated.
     */
    private SamplePages() {}

    // ── Простая страница: только номер (демо) ─────────────────────
    public static class NumberPage implements BasePage {
        private final int number;

        public NumberPage(int number) { this.number = number; }

        @Override
        public View createView(ViewGroup parent) {
            // Only styling is applied here; the number text is set in bindView, so this view can
            // be rebound to any NumberPage.
            TextView tv = new TextView(parent.getContext());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(72f);
            tv.setTextColor(0xFFFFFFFF);
            return tv;
        }

        @Override
        public void bindView(View view) {
            // The background is set at bind time rather than at creation; the cast below assumes
            // the view is the bare TextView returned by createView.
            view.setBackgroundColor(0xFF1A1A2E);
            ((TextView) view).setText(String.valueOf(number));
        }

        @Override
        public String getViewType() {
            return NumberPage.class.getCanonicalName();
        }
    }

    // ── Страница с иконкой и двумя строками текста ────────────────
    public static class IconPage implements BasePage {
        private final String emoji;
        private final String title;
        private final String subtitle;

        public IconPage(String emoji, String title, String subtitle) {
            this.emoji = emoji;
            this.title = title;
            this.subtitle = subtitle;
        }

        @Override
        public View createView(ViewGroup parent) {
            Context ctx = parent.getContext();
            // Converts dp to pixels with truncation, e.g. density 1.5 gives (int)(24 * 1.5) = 36
            // px of padding and a 24 px title margin.
            float d = ctx.getResources().getDisplayMetrics().density;
            int dp24 = (int)(24 * d);

            LinearLayout col = new LinearLayout(ctx);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER);
            col.setPadding(dp24, dp24, dp24, dp24);

            TextView tvIcon = new TextView(ctx);
            // Tags are the lookup keys bindView passes to findViewWithTag, so the strings must
            // match exactly in both places.
            tvIcon.setTag("icon");
            tvIcon.setTextSize(64f);
            tvIcon.setGravity(Gravity.CENTER);
            col.addView(tvIcon);

            TextView tvTitle = new TextView(ctx);
            tvTitle.setTag("title");
            tvTitle.setTextSize(24f);
            tvTitle.setTextColor(0xFFFFFFFF);
            tvTitle.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int)(16 * d);
            col.addView(tvTitle, lp);

            TextView tvSub = new TextView(ctx);
            tvSub.setTag("subtitle");
            tvSub.setTextSize(15f);
            // The subtitle is white at 0xCC alpha, dimmer than the opaque white title above it.
            tvSub.setTextColor(0xCCFFFFFF);
            tvSub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.topMargin = (int)(8 * d);
            col.addView(tvSub, lp2);

            return col;
        }

        /**
         * Relies on the three tagged TextViews built by createView; with a view of another shape
         * findViewWithTag returns null and the setText call throws.
         */
        @Override
        public void bindView(View view) {
            ((TextView) view.findViewWithTag("icon")).setText(emoji);
            ((TextView) view.findViewWithTag("title")).setText(title);
            ((TextView) view.findViewWithTag("subtitle")).setText(subtitle);
        }

        @Override
        public String getViewType() {
            return IconPage.class.getCanonicalName();
        }
    }

    // ── Цветная страница ───────────────────────────────────────────
    public static class ColorPage implements BasePage {
        private final int backgroundColor;
        private final String label;

        public ColorPage(int backgroundColor, String label) {
            this.backgroundColor = backgroundColor;
            this.label = label;
        }

        @Override
        public View createView(ViewGroup parent) {
            LinearLayout col = new LinearLayout(parent.getContext());
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER);

            TextView tv = new TextView(parent.getContext());
            // bindView reaches the label through this tag because createView returns the outer
            // LinearLayout, not the TextView.
            tv.setTag("label");
            tv.setTextSize(28f);
            tv.setTextColor(0xFFFFFFFF);
            tv.setGravity(Gravity.CENTER);
            col.addView(tv);

            return col;
        }

        @Override
        public void bindView(View view) {
            // The colour goes on the outer column so it fills the whole page, not just the label.
            view.setBackgroundColor(backgroundColor);
            ((TextView) view.findViewWithTag("label")).setText(label);
        }

        @Override
        public String getViewType() {
            return ColorPage.class.getCanonicalName();
        }
    }
}
