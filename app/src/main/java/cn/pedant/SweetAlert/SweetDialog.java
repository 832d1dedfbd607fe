/*
 * Builds a dialog that shows a title, content text, tip text, an optional custom view, an icon
 * frame picked by an alert-type code, up to three buttons and an opt-out check box, with animated
 * entry and exit. Setters keep each value in a field and push it to a view only once onCreate has
 * found the views. onCreate then replays the stored values and applies the type without animating
 * it, and onStart plays the type's entry animation on every show. cancel and dismissWithAnimation
 * run an exit animation whose end callback calls the framework's cancel or dismiss. The opt-out
 * choice is kept as a boolean in a private SharedPreferences file under a caller-set key, and
 * NoMoreShow_Dialog reads it to decide whether to show at all.
 */
package cn.pedant.SweetAlert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.scamera.R;

public class  SweetDialog extends Dialog implements View.OnClickListener {

  /**
   * Equal to the DialogInterface button codes, so getButton gives the same result for either name.
   */
  public static final int BUTTON_CANCEL = DialogInterface.BUTTON_NEGATIVE;
  public static final int BUTTON_CONFIRM = DialogInterface.BUTTON_POSITIVE;
  /**
   * Alert-type codes. onCreate picks a different layout for the vertical-button, triangle-button
   * and custom-view-only codes and the default layout for every other value. changeAlertType shows
   * a frame for the error, success, warning, custom-image, progress, left-progress and opt-out
   * codes; any other value only hides the previous type's views.
   */
  public static final int NORMAL_TYPE = 0;
  public static final int ERROR_TYPE = 1;
  public static final int SUCCESS_TYPE = 2;
  public static final int WARNING_TYPE = 3;
  public static final int CUSTOM_IMAGE_TYPE = 4;
  public static final int PROGRESS_TYPE = 5;
  public static final int NOMORESHOW_TYPE = 6;
  public static final int LEFT_PROGRESS_TYPE = 7;
  public static final int VERTICAL_BUTTON_TYPE = 8;
  public static final int TRIANGLE_BUTTON_TYPE = 9;
  public static final int ONLY_CUSTOMVIEW_TYPE = 10;
  /**
   * Name of the private SharedPreferences file that Save_boolean and Get_boolean share.
   */
  private String tableName = "cccamera";
  /**
   * Preference key for the opt-out flag. While it is null, Save_NoMoreShowCheckBox_State returns
   * without saving.
   */
  private String prefKeyName;
  /**
   * Loaded once in the constructor. onCreate gives it to the confirm button when the cancel button
   * is hidden, so the lone button takes the both-corners shape.
   */
  private Drawable ios_both_button_background_drawable;
  private Button mConfirmButton, mCancelButton, mNeutralButton;
  private CheckBox checkBox_nomoreshow;
  private LinearLayout linearlayout_button_groups, checkBox_linearlayout;
  /**
   * Set by the constructor and read by onCreate to choose the layout, so changing it before the
   * first show also changes the layout; changeAlertType overwrites it.
   */
  private int mAlertType;
  /**
   * These text and visibility fields keep what setters received before the views exist; onCreate
   * reapplies them once the layout is inflated.
   */
  private String mTitleText;
  private String mContentText;
  private String mContentTipText;
  private View mCustomView;
  private boolean mShowCancel;
  private boolean mShowNeutral;
  private boolean mShowContent;
  private boolean mShowTipContent;
  private String mCancelText;
  private String mConfirmText;
  private String mNeutralText;
  private FrameLayout mCustomViewContainer;
  private Drawable mCustomImgDrawable;

  /**
   * Read only in onCreate to set the button group's first visibility; later changes go through
   * setButtonsVisible or setConfirmButtonsVisible.
   */
  private boolean mShowButtons = true;
  private RelativeLayout mErrorFrame;
  private RelativeLayout mWarningFrame;
  private RelativeLayout mSuccessFrame;
  private RelativeLayout mProgressFrame;
  private RelativeLayout mProgressFrame_left;
  private SuccessTickView mSuccessTick;
  private ImageView mErrorX;
  private View mSuccessLeftMask;
  private View mSuccessRightMask;
  private View mDialogView;
  private TextView mTitleTextView;
  private TextView mContentTextView;
  private TextView mContentTipTextView;
  private ImageView mCustomImage;
  private OnSweetClickListener mCancelClickListener;
  private OnSweetClickListener mNeutralClickListener;
  private OnSweetClickListener mConfirmClickListener;
  private onBackPressListener monBackPressListener;
  private OnPostDismissListener mOnPostDismissListener;
  private OnSuccessTypeFinishListener mOnSuccessTypeFinishListener;

  /**
   * The wheels are only attached in onCreate, so a helper has no wheel to drive until the dialog
   * has been shown once.
   */
  private ProgressHelper mProgressHelper, mProgressHelper_left;
  private AnimationSet mModalInAnim;
  private AnimationSet mModalOutAnim;
  private Animation mOverlayOutAnim;
  private Animation mErrorInAnim;
  private AnimationSet mErrorXInAnim;
  private AnimationSet mSuccessLayoutAnimSet;
  private Animation mSuccessBowAnim;
  /**
   * Created by setPostDismissTime; Cancel_PostDismiss_Progress drops its pending runnable and
   * clears it.
   */
  private Handler PostDismissHandler;
  /**
   * Set by dismissWithAnimation and read when the exit animation ends, to choose between the
   * framework's cancel and dismiss.
   */
  private boolean mCloseFromCancel;
  // when set, tapping the 'no more show' check box saves its state and closes the dialog
  private boolean mSaveCloseNoMoreShow = false;
  /**
   * Stays at -1 until setPostDismissTime receives a positive delay.
   */
  private int POST_DISMISS_TIME = -1; //default value

  public static boolean DARK_STYLE = false;

  /**
   * Calls the listener once and then clears it, so replaying the success animation does not notify
   * again unless a listener is set anew.
   */
  private void Call_mOnSuccessFinishListener(SweetDialog sweetAlertDialog) {
    if (mOnSuccessTypeFinishListener != null) {
      mOnSuccessTypeFinishListener.onComplete(sweetAlertDialog);
      mOnSuccessTypeFinishListener = null;
    }
  }

  /**
   * Notified by playAnimation when the success tick animation finishes.
   */
  public interface OnSuccessTypeFinishListener {
    void onComplete(SweetDialog sweetAlertDialog);
  }

  /**
   * Passing null removes every pending runnable and message of the handler, so the post-dismiss
   * listener is never notified for the delay already set.
   */
  public void Cancel_PostDismiss_Progress() {
    if (PostDismissHandler != null) {
      PostDismissHandler.removeCallbacksAndMessages(null);
      PostDismissHandler = null;
    }
  }

  /**
   * The gravity is not stored, so a call made before the first show, while the view is still null,
   * has no effect.
   */
  public void Set_ContentGravity(int gravity) {
    if (mContentTextView != null)
      mContentTextView.setGravity(gravity);
  }

  /**
   * Like the gravity setter, the text is not stored; before onCreate finds the check box the call
   * does nothing.
   */
  public void SetText_NoMoreCheckBox(String text) {
    if (checkBox_nomoreshow != null)
      checkBox_nomoreshow.setText(text);
  }

  /**
   * Changes only the button's visibility, not mShowNeutral, so it does nothing before onCreate and
   * onCreate still applies the flag.
   */
  public void Show_Neutral_Button(boolean yes) {
    if (yes == true) {
      if (mNeutralButton != null) mNeutralButton.setVisibility(View.VISIBLE);
    } else {
      if (mNeutralButton != null) mNeutralButton.setVisibility(View.GONE);
    }
  }
  /**
   * Inflates the default layout as the content view; the view fields keep the views that onCreate
   * found and are not looked up again.
   */
  public void Change_Normal_ContentViewType() {
    setContentView(R.layout.ios_style_dialog);
  }

  /**
   * The listener is cleared after it fires once, so set it again before each success animation
   * that should notify.
   */
  public void setmOnSuccessTypeFinishListener(OnSuccessTypeFinishListener listener) {
    mOnSuccessTypeFinishListener = listener;
  }

  /**
   * The stored value is inverted from the box: checked saves false, meaning do not show again, and
   * unchecked saves true. Without a check box or a key it saves nothing.
   */
  public void Save_NoMoreShowCheckBox_State(Context context) {
    if (checkBox_nomoreshow == null || prefKeyName == null)
      return;
    if (checkBox_nomoreshow.isChecked())
      Save_boolean(context, prefKeyName, false);
    else
      Save_boolean(context, prefKeyName, true);
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk in the background, so a
   * Get_boolean right after sees the new value.
   */
  public void Save_boolean(Context context, String Key, boolean value) {
    SharedPreferences sharedPrefs = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putBoolean(Key, value);
    editor.apply();

  }

  public boolean Get_boolean(Context context, String Key, boolean default_value) {
    SharedPreferences sharedPrefs = context.getSharedPreferences(tableName, Context.MODE_PRIVATE);
    return sharedPrefs.getBoolean(Key, default_value);
  }

  /**
   * Returns false without showing when the saved flag is false; a key never saved reads as true.
   * Otherwise it shows the dialog only while the activity is neither finishing nor destroyed, yet
   * returns true even when that check skips the show.
   */
  public boolean NoMoreShow_Dialog(Activity activity) {
    if (Get_boolean(activity, prefKeyName, true) == false)
      return false;

    if (activity.isFinishing() == false && activity.isDestroyed() == false)
      show();


    return true;
  }

  /**
   * Needed before any path that saves the opt-out flag; returns this so calls can be chained.
   */
  public SweetDialog Set_SharePref_Key(String Key) {
    prefKeyName = Key;
    return this;
  }

  /**
   * Does nothing before onCreate, since the row view is still null.
   */
  public void show_nomore_show_checkbox() {
    if (checkBox_linearlayout != null)
      checkBox_linearlayout.setVisibility(View.VISIBLE);
  }

  public SweetDialog(Context context) {
    this(context, NORMAL_TYPE);
  }

  /**
   * The views do not exist yet, so this only loads animations and sets flags. The error-x,
   * success-mask and modal sets are cast to AnimationSet, so those resources must be animation
   * sets. Tapping outside goes through the overridden cancel, so it animates out as well.
   */
  public SweetDialog(Context context, int alertType) {
    super(context, R.style.alert_dialog_light);
    setCancelable(true);
    setCanceledOnTouchOutside(true);
    mShowCancel = true;
    mShowNeutral = false;
    mProgressHelper = new ProgressHelper(context);
    mProgressHelper_left = new ProgressHelper(context);
    mAlertType = alertType;

    mErrorInAnim = OptAnimationLoader.loadAnimation(getContext(), R.anim.error_frame_in);
    mErrorXInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.error_x_in);
    ios_both_button_background_drawable = context.getResources().getDrawable(R.drawable.ios_both_button_background);

    mSuccessBowAnim = OptAnimationLoader.loadAnimation(getContext(), R.anim.success_bow_roate);
    mSuccessLayoutAnimSet = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.success_mask_layout);
    mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in);
    mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_out);
    mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      // The root is hidden first so it does not flash back after the animation ends. The close is
      // posted to run after this callback returns.
      @Override
      public void onAnimationEnd(Animation animation) {
        mDialogView.setVisibility(View.GONE);
        mDialogView.post(new Runnable() {
          @Override
          public void run() {
            // The super calls skip this class's cancel override, which would otherwise start the
            // exit animation again instead of closing.
            if (mCloseFromCancel) {
              SweetDialog.super.cancel();
            } else {
              SweetDialog.super.dismiss();
            }
          }
        });
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    // dialog overlay fade out
    mOverlayOutAnim = new Animation() {
      @Override
      public void applyTransformation(float interpolatedTime, Transformation t) {
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.alpha = 1 - interpolatedTime;
        getWindow().setAttributes(wlp);
      }
    };
    mOverlayOutAnim.setDuration(120);
  }

  @Override
  public void onStart() {
    // The entry animation plays on every show, using views made in onCreate. An earlier animated
    // close left the root hidden and the window transparent, so both are restored first.
    super.onStart();
    mDialogView.setVisibility(View.VISIBLE);
    WindowManager.LayoutParams wlp = getWindow().getAttributes();
    wlp.alpha = 1;
    getWindow().setAttributes(wlp);
    playAnimation();
  }

  public ProgressHelper getProgressHelper() {
    return mProgressHelper;
  }

  public ProgressHelper getProgressHelper_left() {
    return mProgressHelper_left;
  }

  /**
   * Only the error and success types have an entry animation; every other type shows without one.
   * For success, the tick animation's completion triggers the one-shot finish listener.
   */
  private void playAnimation() {
    if (mAlertType == ERROR_TYPE) {
      mErrorFrame.startAnimation(mErrorInAnim);
      mErrorX.startAnimation(mErrorXInAnim);
    } else if (mAlertType == SUCCESS_TYPE) {
      mSuccessTick.startTickAnim(new SuccessTickView.OnTickAniFinishListener() {
        @Override
        public void onComplete() {
          Call_mOnSuccessFinishListener(SweetDialog.this);
        }
      });
      mSuccessRightMask.startAnimation(mSuccessBowAnim);
    }
  }

  /**
   * Clears the previous type's frames, buttons and running animations, and shows a title that the
   * left-progress type hid, before changeAlertType shows the new ones. It needs the views from
   * onCreate.
   */
  private void restore() {
    mCustomImage.setVisibility(View.GONE);
    mErrorFrame.setVisibility(View.GONE);
    mSuccessFrame.setVisibility(View.GONE);
    mWarningFrame.setVisibility(View.GONE);
    mProgressFrame.setVisibility(View.GONE);
    mProgressFrame_left.setVisibility(View.GONE);
    // Re-shows the title for a non-empty title; a null title leaves the view as it is and an empty
    // one hides it.
    setTitleText(mTitleText);
    checkBox_linearlayout.setVisibility(View.GONE);
    // The group and all three buttons start hidden after a type change; only the error case shows
    // the confirm button again, and the other types need a later Show_Only_* or visibility call to
    // bring buttons back.
    linearlayout_button_groups.setVisibility(View.GONE);
    mConfirmButton.setVisibility(View.GONE);
    mCancelButton.setVisibility(View.GONE);
    mNeutralButton.setVisibility(View.GONE);

    mErrorFrame.clearAnimation();
    mErrorX.clearAnimation();
    mSuccessTick.clearAnimation();
    mSuccessLeftMask.clearAnimation();
    mSuccessRightMask.clearAnimation();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int contentViewId = 0;
    if (mAlertType == VERTICAL_BUTTON_TYPE) {
      contentViewId = R.layout.vertial_button_style_dialog;
    } else if (mAlertType == TRIANGLE_BUTTON_TYPE) {
      contentViewId = R.layout.triangle_button_style_dialog;
    } else if (mAlertType == ONLY_CUSTOMVIEW_TYPE) {
      contentViewId = R.layout.only_custom_content_dialog;
    } else if (contentViewId == 0) {
      contentViewId = R.layout.ios_style_dialog;
    }
    setContentView(contentViewId);


    // The content root is what the exit animation moves and onStart makes visible again; it also
    // marks that views exist, which changeAlertType checks.
    mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
    mTitleTextView = findViewById(R.id.title_text);
    mContentTextView = findViewById(R.id.content_text);
    // Both text views start hidden; setContentText and setContentTipText below show them again
    // only for non-null text.
    mContentTextView.setVisibility(View.GONE);

    mContentTipTextView = findViewById(R.id.content_tip_text);
    mContentTipTextView.setVisibility(View.GONE);

    mCustomViewContainer = findViewById(R.id.custom_view_container);
    mCustomViewContainer.setVisibility(View.GONE);


    mErrorFrame = findViewById(R.id.error_frame);
    mErrorX = mErrorFrame.findViewById(R.id.error_x);

    mProgressFrame = findViewById(R.id.progress_dialog);
    mProgressFrame_left = findViewById(R.id.progress_dialog_left);

    mSuccessFrame = findViewById(R.id.success_frame);
    mSuccessTick = findViewById(R.id.success_tick);
    mSuccessLeftMask = findViewById(R.id.mask_left);
    mSuccessRightMask = findViewById(R.id.mask_right);

    mCustomImage = findViewById(R.id.custom_image);
    mWarningFrame = findViewById(R.id.warning_frame);


    linearlayout_button_groups = findViewById(R.id.linearlayout_button_sweetgroups);
    // Uses the value set by setButtonsVisible or setConfirmButtonsVisible before the first show.
    linearlayout_button_groups.setVisibility((mShowButtons) ? View.VISIBLE : View.GONE);


    mConfirmButton = findViewById(R.id.confirm_button);
    mConfirmButton.setOnClickListener(this);
    mConfirmButton.setOnTouchListener(Constants.FOCUS_TOUCH_LISTENER);

    if(mShowCancel == false)
      mConfirmButton.setBackground(ios_both_button_background_drawable);



    mCancelButton = findViewById(R.id.cancel_button);
    mCancelButton.setOnClickListener(this);
    mCancelButton.setOnTouchListener(Constants.FOCUS_TOUCH_LISTENER);
    // mShowCancel is true by default, and setCancelClickListener or setCancelText also set it.
    mCancelButton.setVisibility(mShowCancel ? View.VISIBLE : View.GONE);

    mNeutralButton = findViewById(R.id.neutral_button);
    mNeutralButton.setOnClickListener(this);
    mNeutralButton.setOnTouchListener(Constants.FOCUS_TOUCH_LISTENER);
    mNeutralButton.setVisibility(mShowNeutral ? View.VISIBLE : View.GONE);

    mProgressHelper.setProgressWheel(findViewById(R.id.progressWheel));
    mProgressHelper_left.setProgressWheel(findViewById(R.id.progressWheel_left));


    checkBox_nomoreshow = findViewById(R.id.nomore_checkbox);
    // Check box clicks go to onClick, which saves and closes only when setNoMoreCheckBoxClose
    // enabled it.
    checkBox_nomoreshow.setOnClickListener(this);
    checkBox_linearlayout = findViewById(R.id.linearlayout_nomoreshow_checkbox);
    // set data
    setTitleText(mTitleText);
    setContentText(mContentText);
    setCustomView(mCustomView);
    setContentTipText(mContentTipText);

    if (mCancelText != null) {
      setCancelText(mCancelText);
    }
    if (mConfirmText != null) {
      setConfirmText(mConfirmText);
    }
    if (mNeutralText != null) {
      setNeutralText(mNeutralText);
    }
    // fromCreate=true skips restore and playAnimation; the views are fresh and onStart animates
    // next.
    changeAlertType(mAlertType, true);

  }

  /**
   * The real Dialog.cancel() will be invoked async-ly after the animation finishes.
   */
  @Override
  public void cancel() {
    // mCloseFromCancel is set true, so the end of the animation calls the framework's cancel,
    // which notifies any cancel listener before dismissing.
    dismissWithAnimation(true);
  }

  /**
   * The real Dialog.dismiss() will be invoked async-ly after the animation finishes.
   */
  public void dismissWithAnimation() {
    dismissWithAnimation(false);
  }

  public void onBackPressed() {
    // The framework's onBackPressed calls cancel when the dialog is cancelable, which here runs
    // the exit animation. The back-press listener is called once and then cleared.
    super.onBackPressed();
    if (monBackPressListener != null) {
      monBackPressListener.onBackPressed(this);
      monBackPressListener = null;
    }
  }

  /**
   * The window fade is started on the button group but changes the whole window's alpha; the
   * modal-out animation on the root ends by closing the dialog.
   */
  private void dismissWithAnimation(boolean fromCancel) {
    mCloseFromCancel = fromCancel;
    linearlayout_button_groups.startAnimation(mOverlayOutAnim);
    mDialogView.startAnimation(mModalOutAnim);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.cancel_button) {
      if (mCancelClickListener != null) {
        mCancelClickListener.onClick(SweetDialog.this);
      } else
        dismissWithAnimation();

    } else if (v.getId() == R.id.confirm_button) {
      if (mConfirmClickListener != null) {
        // For the opt-out type the check box is saved just before the confirm listener runs, with
        // the same inversion as Save_NoMoreShowCheckBox_State; without a confirm listener nothing
        // is saved.
        if (mAlertType == NOMORESHOW_TYPE && checkBox_nomoreshow != null && checkBox_nomoreshow.isChecked())
          Save_boolean(v.getContext(), prefKeyName, false);
        else if (mAlertType == NOMORESHOW_TYPE)
          Save_boolean(v.getContext(), prefKeyName, true);
        mConfirmClickListener.onClick(SweetDialog.this);
      } else
        dismissWithAnimation();

    } else if (v.getId() == R.id.neutral_button) {
      if (mNeutralClickListener != null) {
        mNeutralClickListener.onClick(SweetDialog.this);
      } else
        dismissWithAnimation();

    }
    else if (v.getId() == R.id.nomore_checkbox) {
      // Saves the inverted state and closes at once through the plain dismiss, without the exit
      // animation; when the flag is off, the tap only toggles the box.
      if (mSaveCloseNoMoreShow) {
        if (checkBox_nomoreshow != null && checkBox_nomoreshow.isChecked())
          Save_boolean(v.getContext(), prefKeyName, false);
        else Save_boolean(v.getContext(), prefKeyName, true);
        dismiss();
      }
    }
  }

  @Override
  public void setTitle(CharSequence text) {
    // A null text throws a NullPointerException from toString.
    setTitleText(text.toString());
  }

  @Override
  public void setTitle(int titleId) {
    setTitleText(getContext().getResources().getString(titleId));
  }

  /**
   * A null title is stored but leaves the view untouched; an empty one hides the view and any
   * other text shows it.
   */
  public SweetDialog setTitleText(String text) {
    mTitleText = text;
    if (mTitleTextView != null && mTitleText != null) {
      if (mTitleText.isEmpty())
        mTitleTextView.setVisibility(View.GONE);
      else {
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(mTitleText);
      }
    }
    return this;
  }

  /**
   * Keeps the resolved string and also sets the view from the resource id.
   */
  public SweetDialog setTitleTextResId(int stringResId) {
    mTitleText = getContext().getString(stringResId);
    if (mTitleTextView != null) {
      if (mTitleText.isEmpty())
        mTitleTextView.setVisibility(View.GONE);
      else {
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(stringResId);
      }
    }
    return this;
  }

  public SweetDialog setTitleHtmlText(String text) {
    mTitleText = text;
    if (mTitleTextView != null && mTitleText != null) {
      if (mTitleText.isEmpty())
        mTitleTextView.setVisibility(View.GONE);
      else {
        mTitleTextView.setVisibility(View.VISIBLE);
        // The title is parsed as HTML markup before it is shown.
        mTitleTextView.setText(Html.fromHtml(mTitleText));
      }
    }
    return this;
  }

  public SweetDialog setContentHtmlText(String text) {
    mContentText = text;
    if (mContentTextView != null && mContentText != null) {
      // showContentText(true) also sets mShowContent, which isShowContentText returns.
      showContentText(true);
      mContentTextView.setText(Html.fromHtml(mContentText));
      mContentTextView.setVisibility(View.VISIBLE);

    }
    return this;
  }

  public SweetDialog setContentTextResId(int stringResId) {
    // A resource id that does not exist throws from getString.
    mContentText = getContext().getString(stringResId);
    if (mContentTextView != null) {
      showContentText(true);
      mContentTextView.setText(stringResId);
      mContentTextView.setVisibility(View.VISIBLE);
    }
    return this;
  }

  /**
   * A null text is stored but does not change the view or the content flag.
   */
  public SweetDialog setContentText(String text) {
    mContentText = text;
    if (mContentTextView != null && mContentText != null) {
      showContentText(true);
      mContentTextView.setText(mContentText);
      mContentTextView.setVisibility(View.VISIBLE);
    }
    return this;
  }

  public SweetDialog setContentText(int stringResId) {
    setContentText(getContext().getString(stringResId));
    return this;
  }

  public SweetDialog setContentTipText(String text) {
    mContentTipText = text;
    if (mContentTipTextView != null && mContentTipText != null) {
      showContentTipText(true);
      mContentTipTextView.setText(mContentTipText);
      mContentTipTextView.setVisibility(View.VISIBLE);
    }
    return this;
  }

  public SweetDialog setContentTipText(int textResId) {
    setContentTipText(getContext().getString(textResId));
    return this;
  }

  /**
   * Each call with a view adds it to the container; before onCreate it is only stored, and
   * onCreate adds it then.
   */
  public SweetDialog setCustomView(View view) {
    mCustomView = view;
    if (mCustomView != null) {
      if (mCustomViewContainer != null) {
        mCustomViewContainer.addView(mCustomView);
        mCustomViewContainer.setVisibility(View.VISIBLE);
      }

    }
    return this;
  }

  /**
   * Returns null until onCreate has found the container.
   */
  public FrameLayout getCustomeViewContainer() {
    if (mCustomViewContainer != null)
      return mCustomViewContainer;
    return null;
  }

  public LinearLayout getCheckBox_layout() {
    return checkBox_linearlayout;
  }

  public CheckBox getCheckBox_nomoreshow() {
    return checkBox_nomoreshow;
  }

  /**
   * A non-null text also shows the cancel button and sets mShowCancel.
   */
  public SweetDialog setCancelText(String text) {
    mCancelText = text;
    if (mCancelButton != null && mCancelText != null) {
      showCancelButton(true);
      mCancelButton.setText(mCancelText);
    }
    return this;
  }

  /**
   * Unlike setCancelText this does not change the button's visibility.
   */
  public SweetDialog setConfirmText(String text) {
    mConfirmText = text;
    if (mConfirmButton != null && mConfirmText != null) {
      mConfirmButton.setText(mConfirmText);
    }
    return this;
  }

  public SweetDialog setCancelButton(String text, OnSweetClickListener listener) {
    setCancelText(text);
    setCancelClickListener(listener);
    return this;
  }

  public SweetDialog setNeutralButton(String text, OnSweetClickListener listener) {
    setNeutralText(text);
    setNeutralClickListener(listener);
    return this;
  }

  public SweetDialog setCancelButton(int stringResId, OnSweetClickListener listener) {
    setCancelButton(getContext().getResources().getString(stringResId), listener);
    return this;
  }

  public SweetDialog setCancelClickListener(OnSweetClickListener listener) {
    // Only sets the flag; the button's visibility changes on the next onCreate or through
    // showCancelButton.
    mShowCancel = true;
    mCancelClickListener = listener;
    return this;
  }

  public SweetDialog setConfirmButton(String text, OnSweetClickListener listener) {
    setConfirmText(text);
    setConfirmClickListener(listener);
    return this;
  }

  public SweetDialog setNeutralButton(int stringResId, OnSweetClickListener listener) {
    setNeutralButton(getContext().getResources().getString(stringResId), listener);
    return this;
  }

  public SweetDialog setConfirmButton(int stringResId, OnSweetClickListener listener) {
    setConfirmButton(getContext().getResources().getString(stringResId), listener);
    return this;
  }

  public SweetDialog setConfirmClickListener(OnSweetClickListener listener) {
    mConfirmClickListener = listener;
    return this;
  }

  public SweetDialog setNeutralClickListener(OnSweetClickListener listener) {
    // Only sets the flag that onCreate reads; an already built button keeps its visibility.
    mShowNeutral = true;
    mNeutralClickListener = listener;
    return this;
  }
  public SweetDialog setBackPressButton(onBackPressListener listener) {
    monBackPressListener = listener;
    return this;
  }

  /**
   * Notifies the post-dismiss listener once the given delay has passed.
   */
  public void setPostDismissTime(int timeInMiliSeconds, OnPostDismissListener mOnPostDismissListener) {
    // Only the progress type accepts a delay, and a delay of zero or less does nothing. The
    // runnable notifies the listener once, for example 1500 ms after the call, but does not
    // dismiss the dialog itself.
    if (mAlertType != PROGRESS_TYPE)// only applicable in this type
      return;
    if (timeInMiliSeconds > 0 && mAlertType == PROGRESS_TYPE) {
      POST_DISMISS_TIME = timeInMiliSeconds;
      this.mOnPostDismissListener = mOnPostDismissListener;

      if (POST_DISMISS_TIME > 0) {
        // The Handler binds to the calling thread's looper, so the listener runs on that thread.
        PostDismissHandler = new Handler();
        PostDismissHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (SweetDialog.this.mOnPostDismissListener != null) {
              SweetDialog.this.mOnPostDismissListener.onDismiss(SweetDialog.this);
              SweetDialog.this.mOnPostDismissListener = null;
            }
          }
        }, POST_DISMISS_TIME);


      }
    }
  }

  public String getCancelText() {
    return mCancelText;
  }

  public boolean isShowCancelButton() {
    return mShowCancel;
  }

  public boolean isShowContentText() {
    return mShowContent;
  }

  public String getContentText() {
    return mContentText;
  }

  public String getConfirmText() {
    return mConfirmText;
  }

  public Button getButton(int buttonId) {
    // Any id other than the three DialogInterface codes falls back to the confirm button.
    if (buttonId == DialogInterface.BUTTON_POSITIVE)
      return mConfirmButton;
    else if (buttonId == DialogInterface.BUTTON_NEGATIVE)
      return mCancelButton;
    else if (buttonId == DialogInterface.BUTTON_NEUTRAL)
      return mNeutralButton;
    return mConfirmButton;
  }

  public void showCustomView(boolean visible) {
    if (mCustomViewContainer == null)
      return;
    if (visible) {
      mCustomViewContainer.setVisibility(View.VISIBLE);
    } else
      mCustomViewContainer.setVisibility(View.GONE);
  }

  public SweetDialog setTitleText(int stringResId) {
    setTitleText(getContext().getString(stringResId));
    return this;
  }

  /**
   * A null drawable leaves the image as it is; the drawable is also kept for the custom-image type
   * in changeAlertType.
   */
  public SweetDialog setCustomImage(Drawable drawable) {
    mCustomImgDrawable = drawable;
    if (mCustomImage != null && mCustomImgDrawable != null) {
      mCustomImage.setVisibility(View.VISIBLE);
      mCustomImage.setImageDrawable(mCustomImgDrawable);
    }
    return this;
  }

  public SweetDialog setCustomImage(int resourceId) {
    return setCustomImage(getContext().getResources().getDrawable(resourceId));
  }

  /**
   * When true, tapping the opt-out check box saves its state and closes the dialog.
   */
  public SweetDialog setNoMoreCheckBoxClose(boolean no_more_checkbox_close) {
    mSaveCloseNoMoreShow = no_more_checkbox_close;
    return this;
  }

  public SweetDialog showCancelButton(boolean isShow) {
    mShowCancel = isShow;
    if (mCancelButton != null) {
      mCancelButton.setVisibility(mShowCancel ? View.VISIBLE : View.GONE);
    }
    return this;
  }

  /**
   * Changes visibility only, unlike showCancelButton, which also stores the flag.
   */
  public void Show_Cancel_Button(boolean isShow) {
    if (isShow == true) {
      if (mCancelButton != null) {
        mCancelButton.setVisibility(View.VISIBLE);
      }
    } else {
      if (mCancelButton != null) {
        mCancelButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stores the flag and applies it; before onCreate only the flag is kept.
   */
  public SweetDialog showContentText(boolean isShow) {
    mShowContent = isShow;
    if (mContentTextView != null) {
      mContentTextView.setVisibility(mShowContent ? View.VISIBLE : View.GONE);
    }
    return this;
  }

  public SweetDialog showContentTipText(boolean isShow) {
    mShowTipContent = isShow;
    if (mContentTipTextView != null) {
      mContentTipTextView.setVisibility(mShowTipContent ? View.VISIBLE : View.GONE);
    }
    return this;
  }

  /**
   * Passed to a button's listener in place of its default animated close.
   */
  public interface OnSweetClickListener {
    void onClick(SweetDialog sweetAlertDialog);
  }

  public interface onBackPressListener {
    void onBackPressed(SweetDialog sweetAlertDialog);
  }

  /**
   * Notified by the delayed runnable from setPostDismissTime.
   */
  public interface OnPostDismissListener {
    void onDismiss(SweetDialog sweetAlertDialog);
  }

  /**
   * Flag only; it takes effect when onCreate builds the buttons.
   */
  public void setShowCancel(boolean mShowCancel) {
    this.mShowCancel = mShowCancel;
  }

  public void setShowNeutral(boolean mShowNeutral) {
    this.mShowNeutral = mShowNeutral;
  }

  public void setShowContent(boolean mShowContent) {
    this.mShowContent = mShowContent;
  }

  /**
   * A null or empty text neither shows the button nor sets its label, and mShowNeutral is left as
   * it was.
   */
  public SweetDialog setNeutralText(String text) {
    mNeutralText = text;
    if (mNeutralButton != null && mNeutralText != null && !mNeutralText.isEmpty()) {
      mNeutralButton.setVisibility(View.VISIBLE);
      mNeutralButton.setText(mNeutralText);
    }
    return this;
  }

  /**
   * The public path restores the views, shows the new type and plays its entry animation.
   */
  public void changeAlertType(int alertType) {
    changeAlertType(alertType, false);
  }

  public void changeAlertType(int alertType, boolean fromCreate) {
    // Before onCreate only the type is stored; onCreate then uses it for both the layout and the
    // frames.
    mAlertType = alertType;
    // call after created views
    if (mDialogView != null) {
      if (!fromCreate) {
        restore();
      }
      switch (mAlertType) {
        case ERROR_TYPE:
          mErrorFrame.setVisibility(View.VISIBLE);
          linearlayout_button_groups.setVisibility(View.VISIBLE);
          mConfirmButton.setVisibility(View.VISIBLE);
          // The lone confirm button takes the both-corners background.
          mConfirmButton.setBackground(getContext().getResources().getDrawable(R.drawable.ios_both_button_background));

          mCancelButton.setVisibility(View.GONE);
          mNeutralButton.setVisibility(View.GONE);
          break;
        case SUCCESS_TYPE:
          mSuccessFrame.setVisibility(View.VISIBLE);
          // Uses the first two animations of the mask set, so that set must hold at least two.
          mSuccessLeftMask.startAnimation(mSuccessLayoutAnimSet.getAnimations().get(0));
          mSuccessRightMask.startAnimation(mSuccessLayoutAnimSet.getAnimations().get(1));
          break;
        case WARNING_TYPE:
          mWarningFrame.setVisibility(View.VISIBLE);
          linearlayout_button_groups.setVisibility(View.VISIBLE);
          break;
        case CUSTOM_IMAGE_TYPE:
          // Re-applies the stored drawable; with none stored the image stays hidden.
          setCustomImage(mCustomImgDrawable);
          break;
        case PROGRESS_TYPE:
          mProgressFrame.setVisibility(View.VISIBLE);
          break;
        case LEFT_PROGRESS_TYPE:
          mProgressFrame_left.setVisibility(View.VISIBLE);
          mContentTextView.setVisibility(View.VISIBLE);
          // This type hides the title; restore shows it again on the next type change.
          mTitleTextView.setVisibility(View.GONE);
          mConfirmButton.setVisibility(View.GONE);
          mCancelButton.setVisibility(View.GONE);
          mNeutralButton.setVisibility(View.GONE);
          checkBox_linearlayout.setVisibility(View.GONE);
          break;
        case NOMORESHOW_TYPE:
          checkBox_linearlayout.setVisibility(View.VISIBLE);
          break;
        default:
          break;
      }
      if (!fromCreate) {
        playAnimation();
      }
    }
  }


  /**
   * Behaves the same as setButtonsVisible: stores the flag for onCreate and, once views exist,
   * applies it.
   */
  public void setConfirmButtonsVisible(boolean visible) {
    mShowButtons = visible;
    if (linearlayout_button_groups == null)
      return;
    if (visible == true)
      linearlayout_button_groups.setVisibility(View.VISIBLE);
    else
      linearlayout_button_groups.setVisibility(View.GONE);
  }

  public void setButtonsVisible(boolean visible) {
    mShowButtons = visible;
    if (linearlayout_button_groups == null)
      return;
    if (visible == true)
      linearlayout_button_groups.setVisibility(View.VISIBLE);
    else
      linearlayout_button_groups.setVisibility(View.GONE);
  }

  public void Show_Warning_Type(boolean visible) {
    if (mWarningFrame == null)
      return;
    if (visible == true)
      mWarningFrame.setVisibility(View.VISIBLE);
    else
      mWarningFrame.setVisibility(View.GONE);
  }

  /**
   * Needs the views from onCreate. The confirm and cancel buttons get right and left corner
   * backgrounds so the two read as one shape.
   */
  public void Show_Only_Cancel_AND_Confirm_Buttons() {
    linearlayout_button_groups.setVisibility(View.VISIBLE);
    mConfirmButton.setVisibility(View.VISIBLE);
    mConfirmButton.setBackground(getContext().getResources().getDrawable(R.drawable.ios_right_button_background));

    mCancelButton.setVisibility(View.VISIBLE);
    mCancelButton.setBackground(getContext().getResources().getDrawable(R.drawable.ios_left_button_background));

    mNeutralButton.setVisibility(View.GONE);
  }

  /**
   * Needs the views from onCreate. The confirm button alone gets the both-corners background.
   */
  public void Show_Only_ConfirmButton() {
    linearlayout_button_groups.setVisibility(View.VISIBLE);
    mConfirmButton.setVisibility(View.VISIBLE);
    mConfirmButton.setBackground(getContext().getResources().getDrawable(R.drawable.ios_both_button_background));

    mCancelButton.setVisibility(View.GONE);
    mNeutralButton.setVisibility(View.GONE);
  }

  /**
   * Needs the views from onCreate. The confirm button gets the accent colour and the cancel button
   * a gray both-corners background.
   */
  public void Show_Vertical_Only_Cancel_AND_Confirm_Buttons() {
    linearlayout_button_groups.setVisibility(View.VISIBLE);
    mConfirmButton.setVisibility(View.VISIBLE);
    mConfirmButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));

    mCancelButton.setVisibility(View.VISIBLE);
    mCancelButton.setBackground(getContext().getResources().getDrawable(R.drawable.ios_both_button_background_gray));

    mNeutralButton.setVisibility(View.GONE);
  }

}
