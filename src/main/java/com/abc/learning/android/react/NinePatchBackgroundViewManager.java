/*
 * Exposes the native NinePatchBackgroundView to React Native as a container component. React's
 * view-manager machinery calls createViewInstance once per JS element, then calls the annotated
 * setters whenever the matching JS prop changes. Each setter only forwards its value to the view,
 * so any drawing, layout or validation of these values happens inside the view itself.
 */
package com.abc.learning.android.react;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nonnull;

public class NinePatchBackgroundViewManager extends ViewGroupManager<NinePatchBackgroundView> {

  /**
   * JS looks up this manager by this name, which getName returns as the registration key.
   */
  private static final String REACT_CLASS = "NinePatchBackgroundView";

  @Override
  @Nonnull
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  @Nonnull
  protected NinePatchBackgroundView createViewInstance(@Nonnull ThemedReactContext reactContext) {
    return new NinePatchBackgroundView(reactContext);
  }

  @ReactProp(name = "sourceName")
  public void setSourceName(NinePatchBackgroundView view, String sourceName) {
    view.setSourceName(sourceName);
  }

  /**
   * When JS omits or removes this prop, React calls the setter with defaultFloat, so the view
   * receives 0 rather than keeping an earlier value.
   */
  @ReactProp(name = "baseWidth", defaultFloat = 0)
  public void setBaseWidth(NinePatchBackgroundView view, float baseWidth) {
    view.setBaseWidth(baseWidth);
  }

  @ReactProp(name = "baseHeight", defaultFloat = 0)
  public void setBaseHeight(NinePatchBackgroundView view, float baseHeight) {
    view.setBaseHeight(baseHeight);
  }

  /**
   * String props have no default, so removing this prop in JS passes null through to the view.
   */
  @ReactProp(name = "horizontalMode")
  public void setHorizontalMode(NinePatchBackgroundView view, String horizontalMode) {
    view.setHorizontalMode(horizontalMode);
  }

  @ReactProp(name = "verticalMode")
  public void setVerticalMode(NinePatchBackgroundView view, String verticalMode) {
    view.setVerticalMode(verticalMode);
  }

  /**
   * The four stretch props share the same 0 default described for baseWidth.
   */
  @ReactProp(name = "horizontalStretchStart", defaultFloat = 0)
  public void setHorizontalStretchStart(NinePatchBackgroundView view, float horizontalStretchStart) {
    view.setHorizontalStretchStart(horizontalStretchStart);
  }

  @ReactProp(name = "horizontalStretchLength", defaultFloat = 0)
  public void setHorizontalStretchLength(NinePatchBackgroundView view, float horizontalStretchLength) {
    view.setHorizontalStretchLength(horizontalStretchLength);
  }

  @ReactProp(name = "verticalStretchStart", defaultFloat = 0)
  public void setVerticalStretchStart(NinePatchBackgroundView view, float verticalStretchStart) {
    view.setVerticalStretchStart(verticalStretchStart);
  }

  @ReactProp(name = "verticalStretchLength", defaultFloat = 0)
  public void setVerticalStretchLength(NinePatchBackgroundView view, float verticalStretchLength) {
    view.setVerticalStretchLength(verticalStretchLength);
  }

}
