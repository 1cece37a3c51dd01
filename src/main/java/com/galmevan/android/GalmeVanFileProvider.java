package com.galmevan.android;

import android.support.v4.content.FileProvider;

/**
 * Empty subclass that gives the app its own provider class to declare in the manifest.
 */
public class GalmeVanFileProvider extends FileProvider {
}
