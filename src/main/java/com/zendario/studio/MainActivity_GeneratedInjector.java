/*
 * Declares the callback through which the activity component injects MainActivity.
 */
package com.zendario.studio;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
