/*
 * Declares the single method that injects ZendaRioApplication; SingletonC implements it.
 */
package com.zendario.studio;

public interface ZendaRioApplication_GeneratedInjector {
  void injectZendaRioApplication(ZendaRioApplication zendaRioApplication);
}
