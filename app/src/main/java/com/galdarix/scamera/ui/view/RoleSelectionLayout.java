/*
 * Builds two tappable text choices in code and shows either just the current role or both. Taps go
 * to onChoice: tapping the shown role while collapsed expands the chooser. Any other tap collapses
 * it and, if the tapped role differs from mode, reports it to the listener. refresh derives
 * activation and visibility from mode and expanded, and the constructor calls it so a fresh layout
 * shows both choices.
 */
package com.galdarix.scamera.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.scamera.R;

/**
 * Role chooser in the main header. Collapsed, it shows only the current role; a tap on it opens
 * both choices (child 0 = camera, child 1 = viewer, indexed by RoleMode ordinal). Picking the other
 * role reports it; the selection itself moves only when setSelection is called.
 */
public class RoleSelectionLayout extends LinearLayout {
    private final TextView[] choices = new TextView[2];
    /**
     * Stays -1 until the first setSelection.
     */
    private int mode = -1;
    private boolean expanded;
    private OnRoleClickListener listener;

    public interface OnRoleClickListener {
        void onClick(int mode);
    }

    public RoleSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 8dp converted to pixels; on a density-2 screen pad is 16, giving 32px side and 16px top
        // and bottom padding.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        int[] texts = {R.string.role_select_camera, R.string.role_select_viewer};
        int[] icons = {android.R.drawable.ic_menu_camera, android.R.drawable.ic_menu_view};
        // The first set matches activated views; the empty set matches anything, so it must come
        // last as the fallback.
        int[][] states = {{android.R.attr.state_activated}, {}};
        for (int i = 0; i < choices.length; i++) {
            TextView choice = new TextView(context);
            choice.setText(texts[i]);
            choice.setCompoundDrawablesWithIntrinsicBounds(icons[i], 0, 0, 0);
            choice.setCompoundDrawablePadding(pad);
            choice.setGravity(Gravity.CENTER_VERTICAL);
            choice.setPadding(pad * 2, pad, pad * 2, pad);
            // White text for the activated current role, gray for the other.
            choice.setTextColor(new ColorStateList(states, new int[]{Color.WHITE, Color.GRAY}));
            StateListDrawable background = new StateListDrawable();
            // Translucent white highlight behind the current role, transparent behind the other.
            background.addState(states[0], new ColorDrawable(0x40FFFFFF));
            background.addState(states[1], new ColorDrawable(Color.TRANSPARENT));
            choice.setBackground(background);
            // Copied into a final local so each lambda captures its own index.
            final int choiceMode = i;
            choice.setOnClickListener(v -> onChoice(choiceMode));
            choices[i] = choice;
            addView(choice, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        refresh();
    }

    public void setRollClickListener(OnRoleClickListener listener) {
        this.listener = listener;
    }

    private void onChoice(int choiceMode) {
        // With mode 0 collapsed, tapping camera expands; tapping it again collapses with no
        // report; tapping viewer while expanded collapses and reports 1.
        if (!expanded && choiceMode == mode) {
            expanded = true;
            refresh();
            return;
        }
        hideRoleSelection();
        // mode is left unchanged here; the highlight moves only if the listener then calls
        // setSelection.
        if (choiceMode != mode && listener != null) {
            listener.onClick(choiceMode);
        }
    }

    /**
     * Marks the role in use (RoleMode ordinal) and collapses the chooser.
     */
    public void setSelection(Context context, int mode) {
        this.mode = mode;
        hideRoleSelection();
    }

    public void hideRoleSelection() {
        expanded = false;
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < choices.length; i++) {
            choices[i].setActivated(i == mode);
            // With no known role both choices stay open.
            choices[i].setVisibility(expanded || mode < 0 || i == mode ? VISIBLE : GONE);
        }
    }
}
