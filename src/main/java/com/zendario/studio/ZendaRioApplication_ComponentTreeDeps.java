/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.zendario.studio;

public final class ZendaRioApplication_ComponentTreeDeps {
}
