/*
 * Makes a frame layout work as a Checkable, for example as a list row, by passing every
 * checked-state call to a CheckedTextView child with id checkedTextView. The child is looked up
 * lazily and cached, so the calls can come in any order. Until the child is found, setChecked and
 * toggle do nothing and isChecked reports false.
 */
package com.telrerix.eventsential.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.telrerix.eventsential.R;

public class CheckableFrameLayout
extends FrameLayout
implements Checkable {

  private static final String TAG = "CheckableFrameLayout";

  private CheckedTextView ctv = null;

  public CheckableFrameLayout(Context context) {
    super(context);
  }

  public CheckableFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setChecked(boolean checked) {
    findCheckedTextViewIfNecessary();
    if (ctv == null) {
      return;
    }

    ctv.setChecked(checked);
  }

  @Override
  public boolean isChecked() {
    findCheckedTextViewIfNecessary();
    if (ctv == null) {
      return false;
    }

    return ctv.isChecked();
  }

  @Override
  public void toggle() {
    findCheckedTextViewIfNecessary();
    if (ctv == null) {
      return;
    }

    ctv.toggle();
  }

  /**
   * The lookup is retried on each call while ctv is null, so a child added after construction is
   * still found; once found, the reference is kept.
   */
  private void findCheckedTextViewIfNecessary() {
    if (ctv == null) {
      ctv = (CheckedTextView)findViewById(R.id.checkedTextView);
    }
  }

}
