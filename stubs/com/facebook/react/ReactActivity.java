// Stand-in for React Native's ReactActivity: React Native's host can't run here. The JavaScript UI
// is not here, so the root view is empty; the lifecycle goes to the host through the delegate.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.getReactHost();
    setContentView(new FrameLayout(this));
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.getReactHost().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.getReactHost().onHostPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.getReactHost().onHostDestroy(this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    delegate.getReactHost().onNewIntent(intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    delegate.getReactHost().onActivityResult(this, requestCode, resultCode, data);
  }
}
