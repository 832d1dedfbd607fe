package cn.pedant.SweetAlert;

import android.content.Context;

import com.pnikosis.materialishprogress.ProgressWheel;

/**
 * Drives the progress wheel of a progress-type dialog.
 */
public class ProgressHelper {

    public ProgressHelper(Context context) {
    }

    /**
     * Called from SweetDialog.onCreate; the wheel spins while the dialog shows it.
     */
    public void setProgressWheel(ProgressWheel progressWheel) {
        if (progressWheel != null && !progressWheel.isSpinning()) {
            progressWheel.spin();
        }
    }
}
