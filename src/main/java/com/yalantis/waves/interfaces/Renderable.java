package com.yalantis.waves.interfaces;

/**
 * Marker interface with no members; it declares nothing an implementer must provide.
 */
public interface Renderable {
}
