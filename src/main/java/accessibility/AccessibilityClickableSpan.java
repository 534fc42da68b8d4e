/*
 * Handles a click on an accessibility span by forwarding it to a host node. onClick puts the
 * stored span id into a Bundle under ACCESSIBILITY_CLICKABLE_SPAN_ID, then calls performAction on
 * the host with the stored virtual descendant id and that Bundle.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityClickableSpan extends ClickableSpan {

  private final int mOriginalClickableSpanId;

  private final int mVirtualDecendantId;
  private final AccessibilityNodeInfoCompat mHost;

  public AccessibilityClickableSpan(int originalClickableSpanId, AccessibilityNodeInfoCompat host, int virtualDescendantId) {
    mOriginalClickableSpanId = originalClickableSpanId;
    mHost = host;
    mVirtualDecendantId = virtualDescendantId;
  }
  @Override
  public void onClick(View widget) {
    final Bundle arguments = new Bundle();
    arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", mOriginalClickableSpanId);
    mHost.performAction(mVirtualDecendantId, arguments);
  }
}
