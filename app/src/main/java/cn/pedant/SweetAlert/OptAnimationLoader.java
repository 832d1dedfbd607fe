package cn.pedant.SweetAlert;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Loads the dialog animations. A <set> root comes back as an AnimationSet.
 */
public class OptAnimationLoader {
    public static Animation loadAnimation(Context context, int id) {
        return AnimationUtils.loadAnimation(context, id);
    }
}
